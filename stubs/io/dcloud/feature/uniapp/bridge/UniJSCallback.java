/*
 * Stand-in for the uni-app runtime (DCloud), which is not available here: only what the plug-ins call.
 */
package io.dcloud.feature.uniapp.bridge;

/** 由页面的 JavaScript 提供的回调 */
public interface UniJSCallback {
    /** 回调一次 */
    void invoke(Object data);

    /** 回调并保留，之后还可再回调 */
    void invokeAndKeepAlive(Object data);
}
