/*
 * Exposes scanner controls to a page loaded in the scan overlay's WebView, where Scanner registers
 * it under the name "Android". JavascriptInterface methods are called on a WebView background
 * thread, so each one posts its work to the activity's UI thread before calling MNScanManager.
 * sendMsg also forwards a message from the page to the uni-app callback.
 */
package com.ba.scanner;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONObject;
import com.maning.mlkitscanner.scan.MNScanManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class JsCallBack {
    Activity activity;
    /**
     * This is the same callback that Scanner's onScan stores; invokeAndKeepAlive keeps it usable
     * for later scan results as well.
     */
    UniJSCallback callback;
    public JsCallBack(Activity activity, UniJSCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @JavascriptInterface
    public void closeScan() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MNScanManager.closeScanPage();
            }
        });
    }

    @JavascriptInterface
    public void openAlbum() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MNScanManager.openAlbumPage();
            }
        });
    }
    @JavascriptInterface
    public void openLight() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MNScanManager.openScanLight();
            }
        });
    }
    @JavascriptInterface
    public void closeLight() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MNScanManager.closeScanLight();
            }
        });
    }

    /**
     * Wraps msg as {isSendMsg: true, data: msg} so the JS side can tell it apart from scan
     * results, which carry a code key instead.
     */
    @JavascriptInterface
    public void sendMsg(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("isSendMsg",true);
                    ret.put("data",msg);
                    callback.invokeAndKeepAlive(ret);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
