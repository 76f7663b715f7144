// A small replacement for Huawei's HMS Scan Kit's default scanning screen (the camera parts: a
// stand-in for the device). A full-screen RemoteView; the first code seen is returned to the
// caller as RESULT_OK with the HmsScan under ScanUtil.RESULT.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.huawei.hms.ml.scan.HmsScanBase;

public class DefaultScanActivity extends Activity {
    /** Int extra: OR of the scan types to look for; ALL_SCAN_TYPE (0) or absent for every type. */
    public static final String EXTRA_SCAN_TYPES = "com.huawei.hms.hmsscankit.SCAN_TYPES";

    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteView.Builder()
                .setContext(this)
                .setFormat(getIntent().getIntExtra(EXTRA_SCAN_TYPES, HmsScanBase.ALL_SCAN_TYPE))
                .setContinuouslyScan(false)
                .build();
        remoteView.setOnResultCallback(result -> {
            Intent data = new Intent();
            data.putExtra(ScanUtil.RESULT, result[0]);
            setResult(RESULT_OK, data);
            finish();
        });
        remoteView.onCreate(savedInstanceState);
        setContentView(remoteView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public RemoteView getRemoteView() {
        return remoteView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
    protected void onDestroy() {
        remoteView.onDestroy();
        super.onDestroy();
    }
}
