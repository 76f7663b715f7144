// 小型替代实现：代替 MN ML-Kit 扫码库（相机由设备替身代替）。
package com.maning.mlkitscanner.scan.callback;

import android.view.View;

/**
 * 自定义遮罩布局加载后的绑定回调。
 */
public interface MNCustomViewBindCallback {
    void onBindView(View customView);
}
