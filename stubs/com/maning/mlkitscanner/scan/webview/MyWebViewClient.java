// 小型替代实现：代替 MN ML-Kit 扫码库（相机由设备替身代替）。
package com.maning.mlkitscanner.scan.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 普通的 WebViewClient：链接在当前 WebView 内继续加载。
 */
public class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }
}
