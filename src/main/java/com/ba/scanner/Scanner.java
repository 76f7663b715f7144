/*
 * Implements a uni-app module that opens an ML Kit based scan page and reports results back to
 * JavaScript. onScan turns the options object into an MNScanConfig, optionally attaching either a
 * named native overlay layout or a WebView overlay, then starts the scan and relays success,
 * cancel and failure through the stored callback. Results during scanning also arrive over RxBus:
 * onSubscribeRxBus subscribes only while no live subscription exists, and onActivityDestroy
 * disposes it. Those handlers use the callback and WebView kept in fields by the latest onScan.
 * onClose closes the page at the request of JS.
 */
package com.ba.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.maning.mlkitscanner.scan.MNScanManager;
import com.maning.mlkitscanner.scan.callback.MNCustomViewBindCallback;
import com.maning.mlkitscanner.scan.callback.act.MNScanCallback;
import com.maning.mlkitscanner.scan.model.MNScanConfig;
import com.maning.mlkitscanner.scan.utils.rxbus.RxBus;
import com.maning.mlkitscanner.scan.utils.rxbus.RxEvent;
import com.maning.mlkitscanner.scan.webview.MyWebChromeClient;
import com.maning.mlkitscanner.scan.webview.MyWebViewClient;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class Scanner extends UniModule {

    public static final String TAG="Scanner";
    public static final int REQUEST_CODE = 1;

    /**
     * Set by each onScan and reused by RxBus events, overlay clicks and the JS bridge; those paths
     * call invokeAndKeepAlive so one callback can fire many times.
     */
    UniJSCallback callback;
    /**
     * Persists across onScan calls; a new subscription is made only when none exists or the old
     * one was disposed, so repeated scans do not stack duplicate listeners.
     */
    Disposable rxSubscription;
    /**
     * Set when the WebView overlay binds; while it is non-null, RxBus success events also push the
     * result into the page.
     */
    WebView webView;
    /**
     * Reset on every onScan so a URL or colour from an earlier call never carries into a later
     * scan.
     */
    String customWebview = "";
    String webviewBgColor = "";

    /**
     * Closes the scan page on the UI thread and reports {code: success} once with invoke, unlike
     * scan results. The catch only sees exceptions thrown while posting the Runnable; errors
     * inside run() happen later on the UI thread and are not reported here.
     */
    @UniJSMethod(uiThread = true)
    public void onClose(final UniJSCallback callback) {
        Activity context = (Activity) mUniSDKInstance.getContext();
        try {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MNScanManager.closeScanPage();
                    JSONObject ret = new JSONObject();
                    ret.put("code","success");
                    ret.put("msg","success");
                    callback.invoke(ret);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("code","failed");
            ret.put("msg",e.getMessage());
            callback.invoke(ret);
        }
    }
    /**
     * Builds the scan configuration from options and starts the scan. Keys absent from options
     * fall back to the inline defaults; for example, no scanColor gives "#FF0000" and no
     * hintTextSize gives 14. Any exception while building or starting is reported once through
     * invoke with code failed, and a context that is not an Activity is reported the same way.
     */
    @UniJSMethod(uiThread = true)
    public void onScan(JSONObject options,final UniJSCallback callback) {
        this.callback = callback;
        // Runs before the scan starts so that RxBus results posted by the scan page find a
        // listener; it also runs when the context check below fails.
        onSubscribeRxBus();
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity) {
            try {
                MNScanConfig.Builder builder=new MNScanConfig.Builder();
                //扫码结果点的样式
                String resultPointColor="";
                String resultPointStrokeColor="";
                if (options.containsKey("resultPointColor")) {
                    resultPointColor = options.getString("resultPointColor");
                }
                if (options.containsKey("resultPointStrokeColor")) {
                    resultPointStrokeColor = options.getString("resultPointStrokeColor");
                }
                // Each missing numeric key is passed as 0, and each missing colour as an empty
                // string.
                builder.setResultPointConfigs(options.containsKey("resultPointWithdHeight") ? options.getInteger("resultPointWithdHeight") : 0
                        , options.containsKey("resultPointCorners") ? options.getInteger("resultPointCorners") : 0
                        , options.containsKey("resultPointStrokeWidth") ? options.getInteger("resultPointStrokeWidth") : 0
                        , resultPointStrokeColor
                        , resultPointColor);
                //启动闪光灯的文字
                if (options.containsKey("lightOnText")) {
                    builder.setLightOnText(options.getString("lightOnText"));
                }
                //关闭闪光灯的文字
                if (options.containsKey("lightOffText")) {
                    builder.setLightOffText(options.getString("lightOffText"));
                }
                //申请权限提示的Title
                if (options.containsKey("perTipTitle")) {
                    builder.setPerTipTitle(options.getString("perTipTitle"));
                }
                //申请权限提示的内容
                if (options.containsKey("perTipMsg")) {
                    builder.setPerTipMsg(options.getString("perTipMsg"));
                }
                //是否连扫
                if (options.containsKey("isContinuous")) {
                    builder.isContinuous(options.getBoolean("isContinuous"));
                }

                //两次扫码回调之间的时间间隔
                if (options.containsKey("scanTimeSpace")) {
                    builder.setScanTimeSpace(options.getInteger("scanTimeSpace"));
                }
                //是否Toast扫码结果
                if (options.containsKey("isShowToast")) {
                    builder.isShowToast(options.getBoolean("isShowToast"));
                }
                //是否Toast本地图片二维码解析失败
                if (options.containsKey("isToastImgFail")) {
                    builder.isToastImgFail(options.getBoolean("isToastImgFail"));
                }
                //使用前置摄像头
                if (options.containsKey("isFacingFront")) {
                    builder.isFacingFront(options.getBoolean("isFacingFront"));
                }
                // A barcodeFormats value that is malformed or not an array is caught below and
                // only printed, so the scan still starts, just without setMoreFormats being
                // called.
                if (options.containsKey("barcodeFormats")) {
                    try {
                        List<String> tempFormats=JSONArray.parseArray(options.getJSONArray("barcodeFormats").toJSONString(),String.class);
                        // An empty or null list leaves formats unset.
                        if (tempFormats!=null && tempFormats.size()>0){
                            //条码格式名称映射为 ML Kit 的格式值
                            List<Integer> supportFormats=new ArrayList<Integer>();
                            for (int i = 0; i < tempFormats.size(); i++) {
                                // Names must match exactly, and unknown names such as "qr" or
                                // "EAN13" are skipped silently. Both "QR code" and "QR Code" map
                                // to 256, so ["QR Code", "EAN-13"] yields [256, 32].
                                switch (tempFormats.get(i)) {
                                    case "Aztec": supportFormats.add(4096); break;
                                    case "Codabar": supportFormats.add(8); break;
                                    case "Code 39": supportFormats.add(2); break;
                                    case "Code 93": supportFormats.add(4); break;
                                    case "Code 128": supportFormats.add(1); break;
                                    case "Data Matrix": supportFormats.add(16); break;
                                    case "EAN-8": supportFormats.add(64); break;
                                    case "EAN-13": supportFormats.add(32); break;
                                    case "IFF": supportFormats.add(128); break;
                                    case "PDF417": supportFormats.add(2048); break;
                                    case "UPC-A": supportFormats.add(512); break;
                                    case "UPC-E": supportFormats.add(1024); break;
                                    case "QR code": supportFormats.add(256); break;
                                    case "QR Code": supportFormats.add(256); break;
                                    default: break;
                                }
                            }
                            // If no name was recognised, setMoreFormats is not called at all;
                            // duplicate names pass through as duplicate values.
                            if (supportFormats.size()>0){
                                // Unboxed into the primitive int array that setMoreFormats takes.
                                int[] array=new int[supportFormats.size()];
                                for (int i = 0; i < supportFormats.size(); i++) {
                                    array[i]=supportFormats.get(i);
                                }
                                builder.setMoreFormats(array);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                //扫码成功后，是否震动提醒
                builder.isShowVibrate(options.containsKey("isShowVibrate") ? options.getBoolean("isShowVibrate") : true);
                //扫码成功后，是否声音提醒
                builder.isShowBeep(options.containsKey("isShowBeep") ? options.getBoolean("isShowBeep") : true);
                //是否显示本地图片识别二维码按钮
                builder.isShowPhotoAlbum(options.containsKey("isShowPhotoAlbum") ? options.getBoolean("isShowPhotoAlbum") : true);
                //是否显示手电筒按钮
                builder.isShowLightController(options.containsKey("isShowLightController") ? options.getBoolean("isShowLightController") : true);
                //相机是否支持缩放
                builder.setSupportZoom(options.containsKey("zoom") ? options.getBoolean("zoom") : false);
                //扫码框画笔颜色（着色）
                builder.setScanColor(options.containsKey("scanColor") ? options.getString("scanColor") : "#FF0000");
                // Grid is chosen only when scanGrid is present and true; otherwise the style is
                // Line.
                if (options.containsKey("scanGrid") && options.getBoolean("scanGrid")) {
                    builder.setLaserStyle(MNScanConfig.LaserStyle.Grid);//设置扫码线（扫码区域网格动画）
                } else {
                    builder.setLaserStyle(MNScanConfig.LaserStyle.Line);//设置扫码线（扫码区域来回滚动动画）
                }
                // Applied after the grid or line choice, so a true scanImage overrides scanGrid;
                // with both true the style is Image.
                if (options.containsKey("scanImage") && options.getBoolean("scanImage")){
                    builder.setLaserStyle(MNScanConfig.LaserStyle.Image);//设置扫码线（扫码区域图片滚动动画）
                }

                //设置扫码的大框下的提示字
                builder.setScanHintText(options.containsKey("hintText") ? options.getString("hintText") : "扫二维码/条形码");
                //设置扫码的大框下的提示字的字体颜色
                builder.setScanHintTextColor(options.containsKey("hintTextColor") ? options.getString("hintTextColor") : "#FF0000");
                //设置扫码的大框下的提示字的字体大小
                builder.setScanHintTextSize(options.containsKey("hintTextSize") ? options.getInteger("hintTextSize") : 14);

                //页面自定义背景颜色
                builder.setBgColor(options.containsKey("bgColor") ? options.getString("bgColor") : "");
                //扫码网格动画的列数
                builder.setGridScanLineColumn(options.containsKey("gridScanLineColumn") ? options.getInteger("gridScanLineColumn") : 30);
                //扫码网格动画的高度
                builder.setGridScanLineHeight(options.containsKey("gridScanLineHeight") ? options.getInteger("gridScanLineHeight") : 300);
                //状态栏的设置
                builder.setStatusBarConfigs(options.containsKey("statusBarColor") ? options.getString("statusBarColor") : "#00000000"
                        , options.containsKey("statusBarDarkMode") ? options.getBoolean("statusBarDarkMode") : false);

                // Stored in fields rather than locals because the WebView bind callback below
                // reads these fields when it runs, after onScan has set them.
                if (options.containsKey("customWebview")) {
                    customWebview = options.getString("customWebview");
                } else {
                    customWebview = "";
                }
                if (options.containsKey("webviewBgColor")) {
                    webviewBgColor = options.getString("webviewBgColor");
                } else {
                    webviewBgColor = "";
                }

                // A named native layout takes precedence: when customResName is present,
                // customWebview is ignored even if it is set.
                if (options.containsKey("customResName")) {
                    String customResName = options.getString("customResName");
                    // The layout name is resolved to a layout id through ResUtil against the
                    // module's context.
                    builder.setCustomShadeViewLayoutID(ResUtil.getLayoutId(mUniSDKInstance.getContext(),customResName), new MNCustomViewBindCallback() {
                        @Override
                        public void onBindView(View customView) {
                            // A null view means there is nothing to bind, so no listeners, config
                            // or custom events are applied.
                            if (customView == null) {
                                return;
                            }
                            Context context=mUniSDKInstance.getContext();
                            // Defaults apply when options has no customConfig; when it has one,
                            // fastjson fills a fresh CustomConfig, so keys it omits keep their
                            // defaults.
                            CustomConfig config = new CustomConfig();
                            if (options.containsKey("customConfig")) {
                                config = options.getObject("customConfig", CustomConfig.class);
                            }
                            //返回按钮关闭扫码页
                            try {
                                // Each control has its own try, so if a named view is missing from
                                // the layout, the resulting exception skips only that control and
                                // the rest still bind.
                                customView.findViewById(ResUtil.getIdId(context, config.backResId)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MNScanManager.closeScanPage();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                customView.findViewById(ResUtil.getIdId(context, config.albumResId)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MNScanManager.openAlbumPage();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // A final copy so the click listener can capture it, because
                                // config is reassigned above.
                                final CustomConfig lightConfig = config;
                                customView.findViewById(ResUtil.getIdId(context, config.lightResId)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Reads the torch state at click time, so the icon and
                                        // label follow the real light state rather than a local
                                        // toggle; for example, a click while the light is on
                                        // closes it and shows lightIvIconOff and lightTvTextOff.
                                        if (MNScanManager.isLightOn()) {
                                            MNScanManager.closeScanLight();
                                            //设置手电筒图标
                                            try {
                                                ImageView lightIv = customView.findViewById(ResUtil.getIdId(context, lightConfig.lightIvResId));
                                                lightIv.setImageResource(ResUtil.getDrawableId(context, lightConfig.lightIvIconOff));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                TextView lightTv = customView.findViewById(ResUtil.getIdId(context, lightConfig.lightTVResId));
                                                lightTv.setText(lightConfig.lightTvTextOff);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            MNScanManager.openScanLight();
                                            //设置手电筒图标
                                            try {
                                                ImageView lightIv = customView.findViewById(ResUtil.getIdId(context, lightConfig.lightIvResId));
                                                lightIv.setImageResource(ResUtil.getDrawableId(context, lightConfig.lightIvIconOn));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                TextView lightTv = customView.findViewById(ResUtil.getIdId(context, lightConfig.lightTVResId));
                                                lightTv.setText(lightConfig.lightTvTextOn);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The overlay always opens with the Off icon and Off text, matching a
                            // light that starts switched off.
                            try {
                                //设置手电筒图标
                                ImageView lightIv = customView.findViewById(ResUtil.getIdId(context, config.lightIvResId));
                                lightIv.setImageResource(ResUtil.getDrawableId(context, config.lightIvIconOff));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                TextView lightTv = customView.findViewById(ResUtil.getIdId(context, config.lightTVResId));
                                lightTv.setText(config.lightTvTextOff);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // customEvents is read as a string, re-parsed as an array and mapped
                            // to CustomEvent entries. Each entry's show flag makes its view
                            // VISIBLE or GONE, and a click on it closes the scan page and sends
                            // {isCustomEvent, eventResId, eventName}.
                            if (options.containsKey("customEvents")) {
                                List<CustomEvent> list = JSONObject.parseArray(JSONArray.parseArray(options.getString("customEvents")).toJSONString(), CustomEvent.class);
                                if (list != null) {
                                    for (CustomEvent customEvent : list) {
                                        try {
                                            // If either lookup of the view fails, only this entry
                                            // is skipped and the remaining events still bind.
                                            customView.findViewById(ResUtil.getIdId(context, customEvent.resId)).setVisibility(customEvent.show ? View.VISIBLE : View.GONE);
                                            customView.findViewById(ResUtil.getIdId(context, customEvent.resId)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    MNScanManager.closeScanPage();
                                                    JSONObject ret = new JSONObject();
                                                    ret.put("isCustomEvent",true);
                                                    ret.put("eventResId",customEvent.resId);
                                                    ret.put("eventName",customEvent.name);
                                                    // Kept alive so later events or scan results can
                                                    // still use the same callback.
                                                    callback.invokeAndKeepAlive(ret);
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else if (!TextUtils.isEmpty(customWebview)) {
                    //自定义布局View
                    builder.setCustomShadeViewLayoutID(R.layout.scan_custom_shade_view, new MNCustomViewBindCallback() {
                        @Override
                        public void onBindView(final View customView) {
                            // The WebView overlay layout must contain a view with id
                            // custom_webview; the reference is kept in the field so RxBus results
                            // can be pushed to the page.
                            webView = customView.findViewById(R.id.custom_webview);
                            // An empty webviewBgColor and an unparsable colour both fall back to
                            // 0, which in ARGB is fully transparent.
                            if (TextUtils.isEmpty(webviewBgColor)) {
                                webView.setBackgroundColor(0);
                            } else {
                                try {
                                    webView.setBackgroundColor(Color.parseColor(webviewBgColor));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    webView.setBackgroundColor(0);
                                }
                            }
                            //定义与Js交互对象
                            webView.addJavascriptInterface(new JsCallBack((Activity) mUniSDKInstance.getContext(),callback), "Android");
                            //启用JavaScript
                            webView.getSettings().setJavaScriptEnabled(true);
                            //启用dom接口
                            webView.getSettings().setDomStorageEnabled(true);
                            // Lets page scripts open windows without a user gesture; all settings
                            // and clients are applied before loadUrl so they take effect for the
                            // first load.
                            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                            webView.setWebViewClient(new MyWebViewClient());
                            webView.setWebChromeClient(new MyWebChromeClient());
                            //加载自定义网页地址
                            webView.loadUrl(customWebview);
                        }
                    });
                }
                // Every builder call must happen before this point, because the config passed to
                // startScan is built here.
                MNScanConfig config=builder.builder();
                // RESULT_SUCCESS sends only the first decoded string (results [a, b] send a),
                // cancel and fail send their code and message, and any other result code sends
                // nothing. All three use invokeAndKeepAlive so later scans can reuse the callback.
                MNScanManager.startScan((Activity) mUniSDKInstance.getContext(), config, new MNScanCallback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        try {
                            if (callback != null) {
                                JSONObject ret = new JSONObject();
                                switch (resultCode) {
                                    //扫码成功
                                    case MNScanManager.RESULT_SUCCESS:
                                        // result.get(0) needs at least one entry; an empty or
                                        // missing list throws, the catch below only prints it, and
                                        // JS gets no callback for that result.
                                        ArrayList<String> result = data.getStringArrayListExtra(MNScanManager.INTENT_KEY_RESULT_SUCCESS);
                                        boolean isImgScan = data.getBooleanExtra(MNScanManager.INTENT_KEY_IS_IMG, false);
                                        ret.put("code", "success");
                                        ret.put("isImg", isImgScan);
                                        ret.put("result", result.get(0));
                                        callback.invokeAndKeepAlive(ret);
                                        break;
                                    //取消扫码
                                    case MNScanManager.RESULT_CANCEL:
                                        // JS callers must match this code string exactly as
                                        // written here.
                                        ret.put("code", "cancle");
                                        ret.put("msg", "取消扫码");
                                        callback.invokeAndKeepAlive(ret);
                                        break;
                                    //扫码失败
                                    case MNScanManager.RESULT_FAIL:
                                        String error = data.getStringExtra(MNScanManager.INTENT_KEY_RESULT_ERROR);
                                        ret.put("code", "failed");
                                        ret.put("msg", error);
                                        callback.invokeAndKeepAlive(ret);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                // The callback was stored at the top of onScan, so this check fails only when JS
                // passed no callback; the failure is sent with invoke, not invokeAndKeepAlive.
                if (this.callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", "failed");
                    ret.put("msg", e.getMessage());
                    callback.invoke(ret);
                }
            }
        } else {
            // Reached when there is no SDK instance or its context is not an Activity; nothing is
            // built or started in that case.
            if (this.callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", "failed");
                ret.put("msg", "mUniSDKInstance is null or not activity");
                callback.invoke(ret);
            }
        }


    }
    /**
     * Every RxEvent of the bus's RxEvent stream goes to onRxBusCall while the subscription is
     * live.
     */
    private void onSubscribeRxBus() {
        if (rxSubscription==null || rxSubscription.isDisposed()) {
            rxSubscription = RxBus.getDefault().toObservable(RxEvent.class).subscribe(new Consumer<RxEvent>() {
                @Override
                public void accept(RxEvent rxEvent) throws Exception {
                    onRxBusCall(rxEvent);
                }
            });
        }
    }
    /**
     * Handles two event kinds. An event with what 1 carries a result list in obj[0] and is sent
     * with code success and the list's first entry; that entry is also passed to scanResult() in
     * the WebView page when one is bound. An event with what 2 is sent with code successNull and
     * no result. Any other what value is ignored. isImg is set from comparing msg with the
     * album-recognition marker string.
     */
    protected void onRxBusCall(RxEvent rxEvent) {
        if (rxEvent.what== 1){
            try {
                // A non-list obj[0] or an empty list throws here, the catch only prints it, and JS
                // receives nothing for that event.
                ArrayList<String> result = (ArrayList) rxEvent.obj[0];
                JSONObject ret = new JSONObject();
                ret.put("code", "success");
                ret.put("isImg", rxEvent.msg=="相册识别");
                ret.put("result", result.get(0));
                // Sent to JS before the page is updated, so a failure in evaluateJavascript cannot
                // prevent the callback.
                callback.invokeAndKeepAlive(ret);
                if (webView != null) {
                    //以 JSON 字符串字面量传入扫码结果，避免结果内容被当作脚本执行
                    webView.evaluateJavascript("scanResult(" + JSON.toJSONString(result.get(0)) + ")", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (rxEvent.what==2){
            try {
                JSONObject ret = new JSONObject();
                ret.put("code", "successNull");
                ret.put("isImg", rxEvent.msg=="相册识别");
                callback.invokeAndKeepAlive(ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Disposes the RxBus subscription together with the host activity so the bus stops delivering
     * events to this module; the null check covers activities destroyed before any onScan.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (rxSubscription != null && !rxSubscription.isDisposed()) {
            rxSubscription.dispose();
        }
    }

}
