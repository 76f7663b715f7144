// 小型替代实现：代替 MN ML-Kit 扫码库（相机由设备替身代替）。
package com.maning.mlkitscanner.scan.webview;

import android.webkit.WebChromeClient;

/**
 * 普通的 WebChromeClient，使用默认行为。
 */
public class MyWebChromeClient extends WebChromeClient {
}
