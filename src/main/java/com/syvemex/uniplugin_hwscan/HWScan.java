/*
 * Exposes the scanner as a uni-app component. Its props write into the static ScanSizeConfig, its
 * JS methods delegate to the hosted HWSanFragment, and its host view is a vertical LinearLayout.
 * On the first layout pass it clamps and centres the scan frame to the measured size, then creates
 * the fragment, adds the scan layout and commits the fragment into fl_scan. Frame size, formats,
 * line style and interval are read when the fragment is created or its view is built. Results and
 * flash events return through an OnLightListener and are emitted as component events, a global
 * event and an optional kept-alive JS callback.
 */
package com.syvemex.uniplugin_hwscan;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.RemoteView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class HWScan extends UniComponent<LinearLayout> {

    private UniJSCallback scanResultCallback;

    /**
     * Both requested permissions must come back, so the results array must hold exactly two
     * entries.
     */
    final int PERMISSIONS_LENGTH = 2;

    Context mContext;

    LinearLayout mContentViewRootView;
    private HWSanFragment fragment;
    /**
     * Held here so a fragment created later in the layout pass gets a value set before it existed.
     */
    private boolean continuou = true;

    public HWScan(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("TAG", "onRequestPermissionsResult: ");

        // When both permissions are granted, only a log entry is written; nothing else here
        // depends on the outcome.
        if (CAMERA_REQ_CODE == requestCode && grantResults.length == PERMISSIONS_LENGTH && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // 获得了摄像头权限和读取存储权限
            Log.d("TAG", "onRequestPermissionsResult: 进来");
        }
    }


    final int CAMERA_REQ_CODE = 3333;

    final String TAG = "HWScanComponent";

    @Override
    protected LinearLayout initComponentHostView(Context context) {
        Log.d(TAG, "setScanType: 设置属性先进来吗2");
        // The host context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;

        // 申请摄像头及存储空间权限，授权结果在 onRequestPermissionsResult 中回调
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                CAMERA_REQ_CODE);
        mContext = context;

        // Inflated now, but added to the host only in the layout pass, together with the fragment.
        View view = activity.getLayoutInflater().inflate(R.layout.scan_layout, null);

        mContentViewRootView = new LinearLayout(context);
        mContentViewRootView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mContentViewRootView.setLayoutParams(params);
        // Setup is deferred to a global layout pass because the host's width and height are zero
        // before it is measured.
        mContentViewRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int tempHeight = mContentViewRootView.getHeight();
                int tempWidth = mContentViewRootView.getWidth();

                int scanWidth;
                int scanHeight;

//              用户设置的识别框宽度超过组件宽度时，取组件宽度
                if (ScanSizeConfig.scanWidth > tempWidth) {
                    scanWidth = tempWidth;
                } else {
                    scanWidth = ScanSizeConfig.scanWidth;
                }
//              用户设置的识别框高度超过组件高度时，取组件高度
                if (ScanSizeConfig.scanHeight > tempHeight) {
                    scanHeight = tempHeight;
                } else {
                    scanHeight = ScanSizeConfig.scanHeight;
                }

                // Example: a 1080x1600 host with a 600x600 frame gives left 240, right 840, top
                // 500, bottom 1100. A configured width of 1200 is clamped to 1080, giving left 0
                // and right 1080. The clamped sizes are written back for the fragment.
                ScanSizeConfig.scanWidth = scanWidth;
                ScanSizeConfig.scanHeight = scanHeight;
                ScanSizeConfig.left = (tempWidth - scanWidth) / 2;
                ScanSizeConfig.right = (tempWidth + scanWidth) / 2;
                ScanSizeConfig.top = (tempHeight - scanHeight) / 2;
                ScanSizeConfig.bottom = (tempHeight + scanHeight) / 2;

//              获取Fragment管理者对象
                FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                try {
                    fragment = new HWSanFragment(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On failure a toast is shown and the method returns before removing itself, so
                // the next layout pass tries again.
                if (fragment == null) {
                    Toast.makeText(context, "构造扫码失败, 请返回上一页重新进入", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Set before the commit so the fragment's onCreate sees the value when it
                // configures continuous mode.
                fragment.setContinuou(continuou);

                mContentViewRootView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // commit only schedules the transaction, so the fragment's onCreate runs after the
                // listener below is set.
                fragmentTransaction.replace(R.id.fl_scan, fragment).commit();

                fragment.setmOnLightListener(new HWSanFragment.OnLightListener() {
                    /**
                     * 闪光灯状态的 回调
                     * @param statu 闪光灯是否打开
                     */
                    @Override
                    public void lightStatu(boolean statu) {

                        // Emitted as a lightType event with payload detail.lightType set to the
                        // new flash state.
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Object> param = new HashMap<>();
                        param.put("lightType", statu);
                        params.put("detail", param);
                        HWScan.this.fireEvent("lightType", params);
                    }

                    @Override
                    public void scanResult(JSONObject data) {

                        Map<String, Object> params = new HashMap<>();
                        Map<String, Object> param = new HashMap<>();
                        // Events carry detail.result as the decoded string, detail.path as the
                        // saved image path or an empty string, and detail.data as the parsed
                        // fields.
                        param.put("result", data.getString("code"));
                        param.put("path", data.getString("path"));
                        param.put("data", data.getJSONObject("data"));
                        params.put("detail", param);

                        Log.d(TAG, "识别类型结果: " + params);

                        // The JS callback gets the raw object with code, data and path, and is
                        // kept alive so every later result reaches it.
                        if (scanResultCallback != null) {
                            scanResultCallback.invokeAndKeepAlive(data);
                        }

                        // The same detail goes out both as the global scanResultHandle event and
                        // as the component's scanResult event.
                        HWScan.this.mUniSDKInstance.fireGlobalEventCallback("scanResultHandle", params);
                        HWScan.this.fireEvent("scanResult", params);
                    }

                    @Override
                    public void onLightVisible(boolean visible) {
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Object> param = new HashMap<>();
                        param.put("result", visible);
                        params.put("detail", param);

                        HWScan.this.fireEvent("lightVisible", params);
                    }
                });

                // Removed after a successful setup, so the fragment is created only once.
                mContentViewRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return mContentViewRootView;
    }

    @UniComponentProp(name = "continue")
    public void setContinue(boolean isContinous) {
        Log.d(TAG, "setContinue: " + isContinous);
        this.continuou = isContinous;
        if (this.fragment != null) {
            this.fragment.setContinuou(isContinous);
        }
    }

    // 设置连续扫描的间隔时间
    @UniComponentProp(name = "sleepTime")
    public void setSleepTime(int sleepTime) {
        // 打印传入的 sleepTime 值，便于调试
        Log.d(TAG, "sleepTime: " + sleepTime);
        // 如果 sleepTime 小于等于 0，则设置默认值为 3 秒
        if (sleepTime <= 0) {
            // The fragment copies ScanSizeConfig.sleepTime into its own field when constructed, so
            // a new value applies only to fragments created afterwards.
            ScanSizeConfig.sleepTime = 3;
        } else {
            // 否则将 sleepTime 设置为传入的值
            ScanSizeConfig.sleepTime = sleepTime;
        }
    }

    // 设置要识别的类型
    @UniComponentProp(name = "scanType")
    public void setScanType(JSONArray scanTypes) {
        Log.d(TAG, "setScanType: 设置属性先进来吗");

        // A null conversion result keeps the formats already configured.
        int[] scanTypeResults = HWScanUtils.scanTypeConversion(scanTypes);
        if (scanTypeResults != null) {
            ScanSizeConfig.scanTypes = scanTypeResults;
        }
    }

    @UniComponentProp(name = "scanResultImage")
    public void setScanResultImage(boolean bl) {
        ScanSizeConfig.scanResultImage = bl;
    }

    @UniComponentProp(name = "showScanFrame")
    public void setShowScanFrame(boolean bl) {
        ScanSizeConfig.showScanFrame = bl;
    }

    @UniComponentProp(name = "scanSize")
    public void setScanSize(JSONObject size) {
        // Width must be positive; height defaults to width when missing or not positive. Both are
        // turned from dp into px and truncated: width 250 with no height at density 2.625 gives
        // 656.25, so the frame is 656x656.
        if (size.containsKey("width") && size.getIntValue("width") > 0) {

            int width = size.getIntValue("width");
            int height = size.getIntValue("width");

            if (size.containsKey("height") && size.getIntValue("height") > 0) {
                height = size.getIntValue("height");
            }

            DisplayMetrics displayMetrics = this.mUniSDKInstance.getContext().getResources().getDisplayMetrics();
            float density = displayMetrics.density;

            ScanSizeConfig.scanWidth = (int) (width * density);
            ScanSizeConfig.scanHeight = (int) (height * density);
        }
    }

    // 设置扫码结果图片存储的文件夹
    @UniComponentProp(name = "filePath")
    public void setFilePath(String path) {
        // A null or empty path is ignored and the previous folder stays.
        if (path != null && !TextUtils.isEmpty(path)) {
            ScanSizeConfig.filePath = path;
        }
    }

    // 设置 扫码框 中 扫描线 是否显示
    @UniComponentProp(name = "showScanLine")
    public void setShowScanLine(boolean bl) {
        ScanSizeConfig.showScanLine = bl;
    }

    // 设置 扫码框 中 扫描线 的 颜色
    @UniComponentProp(name = "scanLineColor")
    public void setScanLineColor(String scanLineColor) {
        if (scanLineColor != null && !TextUtils.isEmpty(scanLineColor)) {
            ScanSizeConfig.scanLineColor = scanLineColor;
        }
    }

    // 设置 扫码框 中 扫描线 的 移动动画的 时间
    @UniComponentProp(name = "lineAnimationDuration")
    public void setLineAnimationDuration(String lineAnimationDuration) {
        if (lineAnimationDuration != null && !TextUtils.isEmpty(lineAnimationDuration)) {
            // Integer.parseInt throws NumberFormatException on a non-numeric string; the value is
            // in seconds, and initAnimation multiplies it by 1000.
            ScanSizeConfig.lineAnimationDuration = Integer.parseInt(lineAnimationDuration);
        }
    }

    @UniJSMethod
    public void listeneScanResult(UniJSCallback callback) {
        // Only one callback is held: a null is ignored, and a new callback replaces the old one.
        if (callback != null) {
            this.scanResultCallback = callback;
        }
    }

    /**
     * remotePause and the methods below do nothing until the fragment is created in the first
     * layout pass.
     */
    @UniJSMethod
    public void remotePause() {
        if (fragment != null) {
            this.fragment.remotePause();
        }
    }

    @UniJSMethod
    public void remoteResume() {
        if (fragment != null) {
            this.fragment.remoteResume();
        }
    }

    @UniJSMethod
    public void remoteStart() {
        if (fragment != null) {
            this.fragment.remoteStart();
        }
    }

    @UniJSMethod
    public void remoteStop() {
        if (fragment != null) {
            this.fragment.remoteStop();
        }
    }

    @UniJSMethod
    public void releaseAssets() {
        if (fragment != null) {
            // The fragment stays referenced but its scan view is cleared, so later scan calls
            // through it do nothing.
            this.fragment.releaseAssets();
        }
    }

    @UniJSMethod
    public void switchLight() {
        if (fragment != null) {
            this.fragment.switchLight();
        }
    }

    @UniJSMethod
    public void pictureScan() {
        if (fragment != null) {
            this.fragment.pictureScanOperation();
        }
    }

    @UniJSMethod
    public void pauseScan() {
        if (fragment != null) {
            // The scan view is null after releaseAssets, so pausing or resuming is skipped then.
            RemoteView remoteView = fragment.getRemoteView();
            if (remoteView != null) {
                this.fragment.pauseContinuouslyScan();
            }
        }
    }

    @UniJSMethod
    public void resumeScan() {
        if (fragment != null) {
            RemoteView remoteView = fragment.getRemoteView();
            if (remoteView != null) {
                this.fragment.resumeContinuouslyScan();
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

        // Releases the scan view when the activity is destroyed and resets the isCeartPage flag.
        this.releaseAssets();
        ScanSizeConfig.isCeartPage = false;
    }


    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.d(TAG, "onActivityResume: ");
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.d(TAG, "onActivityPause: ");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: 进来了");
        if (this.fragment != null) {
            // Forwarded because the picker was started from the activity; the fragment decodes
            // only results with its own request code.
            this.fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
