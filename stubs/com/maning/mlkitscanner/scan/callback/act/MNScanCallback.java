// 小型替代实现：代替 MN ML-Kit 扫码库（相机由设备替身代替）。
package com.maning.mlkitscanner.scan.callback.act;

import android.content.Intent;

/**
 * 扫码页结束时的回调：resultCode 0 成功，1 失败，2 取消。
 */
public interface MNScanCallback {
    void onActivityResult(int resultCode, Intent data);
}
