// 小型替代实现：代替 MN ML-Kit 扫码库（相机由设备替身代替）。
package com.maning.mlkitscanner.scan;

import android.app.Activity;
import android.content.Intent;

import com.maning.mlkitscanner.scan.callback.act.MNScanCallback;
import com.maning.mlkitscanner.scan.model.MNScanConfig;

/**
 * 扫码入口：打开扫码页，并对当前打开的扫码页做操作（没有打开的页面时什么都不做）。
 */
public class MNScanManager {

    public static final String INTENT_KEY_RESULT_SUCCESS = "INTENT_KEY_RESULT_SUCCESS";
    public static final String INTENT_KEY_RESULT_ERROR = "INTENT_KEY_RESULT_ERROR";
    public static final String INTENT_KEY_IS_IMG = "INTENT_KEY_IS_IMG";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_CANCEL = 2;

    // 扫码页读取的配置与回调
    static MNScanConfig sConfig;
    static MNScanCallback sCallback;
    // 当前打开的扫码页（onCreate 设置，onDestroy 清除）
    static ScanPageActivity sPage;

    public static void startScan(Activity activity, MNScanConfig config, MNScanCallback callback) {
        sConfig = config;
        sCallback = callback;
        activity.startActivity(new Intent(activity, ScanPageActivity.class));
    }

    public static void closeScanPage() {
        if (sPage != null) {
            sPage.closePage();
        }
    }

    public static void openAlbumPage() {
        if (sPage != null) {
            sPage.openAlbum();
        }
    }

    /**
     * Only sets the page's flag and button text here. The library this imitates switches the
     * camera torch on.
     */
    public static void openScanLight() {
        if (sPage != null) {
            sPage.setLight(true);
        }
    }

    public static void closeScanLight() {
        if (sPage != null) {
            sPage.setLight(false);
        }
    }

    public static boolean isLightOn() {
        return sPage != null && sPage.isLightOn();
    }
}
