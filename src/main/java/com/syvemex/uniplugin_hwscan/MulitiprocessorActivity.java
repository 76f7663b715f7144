/*
 * Shows a full-screen scan view built from the scanOptions string extra. Decoding is limited to
 * its scanType list, or else covers all formats. The screen finishes on the first callback that
 * carries at least one code. A single code comes back as a String extra named result, while
 * several come back as a String list under result with a boolean list extra set, so the receiver
 * must read list before result. Each lifecycle step is passed on to the view, and onDestroy passes
 * it on before the superclass call.
 */
package com.syvemex.uniplugin_hwscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;

/**
 * 多码识别页面：识别到码后返回结果，多个码时 list 为 true，result 为各码内容的列表
 */
public class MulitiprocessorActivity extends Activity {
    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject scanoptions = JSON.parseObject(getIntent().getStringExtra("scanOptions"));
        //设置扫描类型
        int[] scanTypes = new int[0];
        // The null check means a missing extra, or options without scanType, falls back to every
        // format.
        if (scanoptions != null && scanoptions.containsKey("scanType")) {
            scanTypes = HWScanUtils.scanTypeConversion(scanoptions.getJSONArray("scanType"));
        }
        RemoteView.Builder builder = new RemoteView.Builder();
        builder.setContext(this);
        if (scanTypes.length > 0) {
            // The first type is given as the main format and the whole array as extras, so the
            // mask includes every listed type.
            builder.setFormat(scanTypes[0], scanTypes);
        } else {
            builder.setFormat(HmsScan.ALL_SCAN_TYPE);
        }
        remoteView = builder.build();
        remoteView.setOnResultCallback(hmsScans -> {
            // An empty result leaves the screen open and scanning.
            if (hmsScans.length > 0) {
                Intent intent = new Intent();
                if (hmsScans.length > 1) {
                    ArrayList<String> list = new ArrayList<>();
                    for (HmsScan scan : hmsScans) {
                        list.add(scan.getOriginalValue());
                    }
                    intent.putExtra("list", true);
                    intent.putStringArrayListExtra("result", list);
                } else {
                    intent.putExtra("result", hmsScans[0].getOriginalValue());
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        remoteView.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(remoteView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frameLayout);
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
