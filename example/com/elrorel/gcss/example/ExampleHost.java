package com.elrorel.gcss.example;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.content.ContentResolver;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.unipluginpicturewater.CompressUtils;
import com.android.unipluginpicturewater.WaterMaker;
import com.ba.scanner.JsCallBack;
import com.ba.scanner.Scanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.huawei.hms.hmsscankit.DefaultScanActivity;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.maning.mlkitscanner.scan.MNScanManager;
import com.maning.mlkitscanner.scan.ScanPageActivity;
import com.maning.mlkitscanner.scan.utils.rxbus.RxBus;
import com.maning.mlkitscanner.scan.utils.rxbus.RxEvent;
import com.syvemex.uniplugin_hwscan.CustomizedActivity;
import com.syvemex.uniplugin_hwscan.HWSanFragment;
import com.syvemex.uniplugin_hwscan.HWScan;
import com.syvemex.uniplugin_hwscan.HWScanModule;
import com.syvemex.uniplugin_hwscan.HWScanUtils;
import com.syvemex.uniplugin_hwscan.MulitiprocessorActivity;
import com.syvemex.uniplugin_hwscan.R;
import com.syvemex.uniplugin_hwscan.ScanSizeConfig;

import io.dcloud.feature.uniapp.UniPageActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The uni-app host's part for the three plug-ins: a page, its JavaScript calls, the user and the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.DeviceGallery.class)
public class ExampleHost {
    /** The device's part: Robolectric's MediaStore.Images.Media.getBitmap answers a blank 100x100 bitmap; a device decodes the picture. */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceGallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws java.io.IOException {
            try (java.io.InputStream in = cr.openInputStream(uri)) {
                byte[] b = in.readAllBytes();
                return BitmapFactory.decodeByteArray(b, 0, b.length);
            }
        }
    }

    static final int GRAY = 0xFFD8D8D8;
    Application app;
    int answers, albumN, eventsShown;
    UniSDKInstance watched;   // the page instance whose fired events are printed
    Object last;

    interface Job { void run() throws Exception; }

    /** A JavaScript callback: prints what it is given. */
    class Cb implements UniJSCallback {
        final String name;
        Cb(String name) { this.name = name; }
        public void invoke(Object data) { answers++; last = data; System.out.println("< " + name + " " + show(data)); }
        public void invokeAndKeepAlive(Object data) { invoke(data); }
    }

    @Test
    public void run() throws Exception {
        ShadowChoreographer.setPaused(true);   // the scan lines' endless animations
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));   // the prompt tone
        app = RuntimeEnvironment.getApplication();
        scanner();
        hwScanModule();
        hwScanComponent();
        waterAndCompress();
    }

    // ---------------------------------------------------------------- com.ba.scanner
    void scanner() throws Exception {
        ActivityController<UniPageActivity> pc = Robolectric.buildActivity(UniPageActivity.class).setup();
        UniPageActivity page = pc.get();
        Scanner scanner = page.getInstance().createModule(new Scanner());
        Cb cb = new Cb("onScan");
        File qrPic = save(code("ALBUM-QR-7", BarcodeFormat.QR_CODE, 240, 240), "album_qr.png");
        File plainPic = save(screen(), "album_plain.png");

        job("scanner onScan, camera permission denied (failed)", () -> {
            shadowOf(app).denyPermissions(CAMERA);
            onScan(scanner, "{perTipMsg:'请在设置中允许使用相机'}", cb);
            end(scanPage(page));
            shadowOf(app).grantPermissions(CAMERA);
        });
        job("scanner onScan single (QR)", () -> {
            onScan(scanner, "{hintText:'对准二维码', lightOffText:'开灯', lightOnText:'关灯', isShowBeep:false}", cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            System.out.println("  screen: hint=" + text(sc.get(), "hint") + " light=" + text(sc.get(), "light"));
            frame(sc.get(), "QR 'https://gcss.example/a?id=1'", seen("https://gcss.example/a?id=1", BarcodeFormat.QR_CODE, 200, 200, 235));
            end(sc);
        });
        job("scanner onScan single, barcodeFormats [Code 128]", () -> {
            onScan(scanner, "{barcodeFormats:['Code 128'], isShowVibrate:false}", cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            frame(sc.get(), "QR 'IGNORED-QR'", seen("IGNORED-QR", BarcodeFormat.QR_CODE, 200, 200, 235));
            frame(sc.get(), "Code 128 'GCSS-0042'", seen("GCSS-0042", BarcodeFormat.CODE_128, 280, 90, 235));
            end(sc);
        });
        job("scanner onScan continuous + album (RxBus)", () -> {
            onScan(scanner, "{isContinuous:true, scanTimeSpace:1500, isShowToast:true, isToastImgFail:true}", cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            frame(sc.get(), "QR '第1件'", seen("第1件", BarcodeFormat.QR_CODE, 200, 200, 235));
            frame(sc.get(), "QR '第2件' at once (inside scanTimeSpace)", seen("第2件", BarcodeFormat.QR_CODE, 200, 200, 235));
            idleFor(1500);
            frame(sc.get(), "QR '第2件' 1.5 s later", seen("第2件", BarcodeFormat.QR_CODE, 200, 200, 235));
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            tap(sc.get().getWindow().getDecorView().findViewWithTag("album"), "album button");
            pick(sc.get(), qrPic);
            tap(sc.get().getWindow().getDecorView().findViewWithTag("album"), "album button");
            pick(sc.get(), plainPic);
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            give("user presses back");
            sc.get().onBackPressed();
            end(sc);
        });
        job("scanner custom shade view (scan_custom_view): back, album, torch", () -> {
            onScan(scanner, "{customResName:'scan_custom_view', isContinuous:true}", cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            View v = sc.get().getWindow().getDecorView();
            TextView tv = v.findViewById(R.id.tv_scan_light);
            ImageView iv = v.findViewById(R.id.iv_scan_light);
            System.out.println("  torch: " + tv.getText() + " / " + icon(iv) + " on=" + MNScanManager.isLightOn());
            for (int i = 0; i < 2; i++) {
                tap(v.findViewById(R.id.btn_scan_light), "torch");
                System.out.println("  torch: " + tv.getText() + " / " + icon(iv) + " on=" + MNScanManager.isLightOn());
            }
            tap(v.findViewById(R.id.iv_photo), "album icon");
            pick(sc.get(), qrPic);
            tap(v.findViewById(R.id.iv_back), "back icon");
            end(sc);
        });
        job("scanner custom shade view with customEvents", () -> {
            onScan(scanner, "{customResName:'scan_custom_view', customEvents:[{resId:'iv_back',name:'back',show:true},{resId:'iv_photo',name:'x',show:false}]}", cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            View v = sc.get().getWindow().getDecorView();
            System.out.println("  iv_back visible=" + (v.findViewById(R.id.iv_back).getVisibility() == View.VISIBLE)
                    + " iv_photo visible=" + (v.findViewById(R.id.iv_photo).getVisibility() == View.VISIBLE));
            tap(v.findViewById(R.id.iv_back), "iv_back");
            end(sc);
        });
        job("scanner custom web page (customWebview) and its Android interface", () -> {
            onScan(scanner, "{customWebview:'about:blank', isContinuous:true, scanTimeSpace:0}", cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            WebView web = sc.get().findViewById(R.id.custom_webview);
            JsCallBack android = (JsCallBack) shadowOf(web).getJavascriptInterface("Android");   // window.Android
            System.out.println("  web page loaded: " + shadowOf(web).getLastLoadedUrl());
            give("page JS: Android.openLight()"); android.openLight();
            System.out.println("  torch on=" + MNScanManager.isLightOn());
            give("page JS: Android.closeLight()"); android.closeLight();
            System.out.println("  torch on=" + MNScanManager.isLightOn());
            give("page JS: Android.sendMsg('{\"step\":2}')"); android.sendMsg("{\"step\":2}");
            frame(sc.get(), "QR 'it\"em-9'", seen("it\"em-9", BarcodeFormat.QR_CODE, 200, 200, 235));
            System.out.println("  page JS evaluated: " + shadowOf(web).getLastEvaluatedJavascript());
            give("page JS: Android.openAlbum()"); android.openAlbum();
            pick(sc.get(), qrPic);
            System.out.println("  page JS evaluated: " + shadowOf(web).getLastEvaluatedJavascript());
            give("page JS: Android.closeScan()"); android.closeScan();
            end(sc);
        });
        job("scanner onClose", () -> {
            onScan(scanner, "{}", cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            give("onClose()");
            scanner.onClose(new Cb("onClose"));
            end(sc);
        });
        job("scanner onScan from a context that is no Activity (mistake)", () -> {
            UniSDKInstance other = new UniSDKInstance(app);
            onScan(other.createModule(new Scanner()), "{}", cb);
            other.onActivityDestroy();   // the runtime drops that instance
        });
        job("scanner page destroyed: RxBus subscription disposed", () -> {
            give("page.onDestroy (routes onActivityDestroy), then an RxEvent what=1 'late'");
            int n = answers;
            pc.pause().stop().destroy();
            ArrayList<String> late = new ArrayList<>(List.of("late"));
            RxBus.getDefault().post(new RxEvent(1, "相机识别", late));
            none(n);
        });
    }

    void onScan(Scanner s, String options, Cb cb) {
        s.onScan(call("onScan", options), cb);
    }

    /** The MN scan page that onScan started (plain startActivity). */
    ActivityController<ScanPageActivity> scanPage(Activity page) {
        Intent i = shadowOf(page).getNextStartedActivity();
        return Robolectric.buildActivity(ScanPageActivity.class, i).setup();
    }

    String text(Activity a, String tag) {
        return String.valueOf(((TextView) a.getWindow().getDecorView().findViewWithTag(tag)).getText());
    }

    /** The album answers a pick started by `screen` with the picture file. */
    void pick(Activity screen, File picture) {
        ShadowActivity.IntentForResult r = started(screen);
        give("album picks " + picture.getName() + " (for " + r.intent.getAction() + " " + r.intent.getType() + ")");
        int n = answers;
        shadowOf(screen).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(album(picture)));
        idle();
        none(n);
    }

    // ---------------------------------------------------------------- com.syvemex.uniplugin_hwscan: HWScanModule
    void hwScanModule() throws Exception {
        ActivityController<UniPageActivity> pc = Robolectric.buildActivity(UniPageActivity.class).setup();
        UniPageActivity page = pc.get();
        HWScanModule m = page.getInstance().createModule(new HWScanModule());
        Cb cb = new Cb("hwScan");
        File qrPic = save(code("BITMAP-QR-1", BarcodeFormat.QR_CODE, 240, 240), "bm_qr.png");
        File c128Pic = save(code("BITMAP-128-2", BarcodeFormat.CODE_128, 300, 100), "bm_128.png");
        File plainPic = save(screen(), "bm_plain.png");
        String[] generated = new String[1];

        for (String o : new String[]{"{content:'https://gcss.example/item/42', codeType:'QR', width:240, height:240}",
                "{content:'GCSS-128-0007', codeType:'Code128', width:300, height:100}"}) {
            job("generatingCode " + JSON.parseObject(o).getString("codeType"), () -> {
                m.generatingCode(call("generatingCode", o), new Cb("generatingCode"));
                String photo = ((JSONObject) last).getString("photo");
                if (generated[0] == null) generated[0] = photo;
                Bitmap b = HWScanUtils.base64ToBitmap(photo);
                HmsScan[] back = ScanUtil.decodeWithBitmap(page, b, null);
                System.out.println("  picture " + b.getWidth() + "x" + b.getHeight() + " decodes back to: "
                        + (back.length > 0 ? back[0].getOriginalValue() : "(nothing)"));
            });
        }
        job("generatingCode mistakes", () -> {
            for (String o : new String[]{"{content:'x', codeType:'QR'}", "{content:'', codeType:'QR', width:100, height:100}",
                    "{content:'x', codeType:'', width:100, height:100}", "{content:'x', codeType:'Foo', width:100, height:100}"}) {
                int n = answers;
                m.generatingCode(call("generatingCode", o), new Cb("generatingCode"));
                none(n);
            }
        });
        job("showToast", () -> {
            for (String t : new String[]{"保存成功", "Saved 3 codes"}) {
                give("showToast('" + t + "')");
                m.showToast(t);
                System.out.println("< toast shown: " + ShadowToast.getTextOfLatestToast());
            }
        });
        job("clearCacheWithFilePath", () -> {
            File a = save(screen(), "cache_a.jpg"), b = save(screen(), "cache_b.jpg");
            for (String p : new String[]{a.getPath(), "file://" + b.getPath(), a.getPath(), ""}) {
                give("clearCacheWithFilePath(" + show(p) + ")");
                m.clearCacheWithFilePath(p, new Cb("clearCacheWithFilePath"));
            }
            System.out.println("  files left: a=" + a.exists() + " b=" + b.exists());
        });
        job("hwScan permission: denied, then granted (defaultMode, QR, promptTone)", () -> {
            shadowOf(app).denyPermissions(CAMERA, READ_MEDIA_IMAGES, READ_EXTERNAL_STORAGE);
            String o = "{scanOptions:{scanMode:'defaultMode', scanType:['QR'], promptTone:true}}";
            m.hwScan(call("hwScan", o), cb);
            permission(page, false);
            Intent next = shadowOf(page).peekNextStartedActivity();
            System.out.println("  scan screen started: " + (next == null || next.getComponent() == null ? "none" : next.getComponent()));
            m.hwScan(call("hwScan", o), cb);
            permission(page, true);
            defaultScreen(page, seen("DEFAULT-QR-1", BarcodeFormat.QR_CODE, 200, 200, 235));
            Vibrator vib = (Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE);
            System.out.println("  prompt tone: player " + shadowOf(HWScanUtils.mediaPlayer).getState()
                    + ", vibrated " + shadowOf(vib).getMilliseconds() + " ms");
        });
        job("hwScan defaultMode (Code128 + QR)", () -> {
            m.hwScan(call("hwScan", "{scanOptions:{scanMode:'defaultMode', scanType:['Code128','QR']}}"), cb);
            defaultScreen(page, seen("DEFAULT-128-2", BarcodeFormat.CODE_128, 280, 90, 235));
        });
        job("hwScan customizedMode (single)", () -> {
            String dir = new File(app.getFilesDir(), "scans").getPath();
            m.hwScan(call("hwScan", "{scanOptions:{scanMode:'customizedMode', scanType:['QR'], scanResultImage:true, filePath:'" + dir + "',"
                    + " scanTypeOptions:{scanTitle:'扫码入库', showLight:true, scanFrameSize:200, showScanFrame:true,"
                    + " scanFrameStrokeColor:'#00FF00', scanFrameBackgroudColor:'#22000000', scanFrameRoundedCorner:8,"
                    + " showScanMessage:true, scanMessage:'将二维码放入框内', showLine:true, scanLineColor:'#FF0000', lineAnimationDuration:2}}}"), cb);
            ShadowActivity.IntentForResult r = started(page);
            ActivityController<CustomizedActivity> sc = Robolectric.buildActivity(CustomizedActivity.class, r.intent).setup();
            Activity s = sc.get();
            System.out.println("  screen: title=" + ((TextView) s.findViewById(R.id.tv_title)).getText()
                    + " message=" + ((TextView) s.findViewById(R.id.tv_scan_message)).getText()
                    + " frame=" + shown(s, R.id.scan_frame) + " line=" + shown(s, R.id.view_scan_line)
                    + " torch=" + shown(s, R.id.im_flashlight) + " album=" + shown(s, R.id.im_select_potho));
            RemoteView rv = remote(s.getWindow().getDecorView());
            tap(s.findViewById(R.id.im_flashlight), "torch");
            System.out.println("  torch on=" + rv.getLightStatus() + " icon=" + icon(s.findViewById(R.id.im_flashlight)));
            frame(rv, "QR 'OUTSIDE' below the scan box", seen("OUTSIDE", BarcodeFormat.QR_CODE, 120, 120, 400));
            frame(rv, "QR 'SKU-10086' inside the scan box", seen("SKU-10086", BarcodeFormat.QR_CODE, 180, 180, 205));
            back(page, r, s);
            end(sc);
            String path = ((JSONObject) last).getString("pothoPath");
            System.out.println("  pothoPath file exists=" + new File(Uri.parse(path).getPath()).exists());
        });
        job("hwScan customizedMode (continuous, toast, errors, album)", () -> {
            shadowOf(app).denyPermissions(READ_MEDIA_IMAGES);
            m.hwScan(call("hwScan", "{scanOptions:{scanMode:'customizedMode', scanType:['QR','Code128'],"
                    + " scanTypeOptions:{scanContinue:true, sleep:1, showToast:true, toastTitle:'已扫到', showPhotoAlbum:true}}}"), cb);
            permission(page, true);
            ShadowActivity.IntentForResult r = started(page);
            ActivityController<CustomizedActivity> sc = Robolectric.buildActivity(CustomizedActivity.class, r.intent).setup();
            RemoteView rv = remote(sc.get().getWindow().getDecorView());
            frame(rv, "QR 'PALLET-1'", seen("PALLET-1", BarcodeFormat.QR_CODE, 180, 180, 205));
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            frame(rv, "Code 128 'BOX-2' at once (paused for sleep)", seen("BOX-2", BarcodeFormat.CODE_128, 220, 80, 205));
            idleFor(1000);
            frame(rv, "Code 128 'BOX-2' 1 s later", seen("BOX-2", BarcodeFormat.CODE_128, 220, 80, 205));
            give("user revokes the camera in settings while the screen is in the background, comes back");
            int n = answers;
            sc.pause().stop();
            shadowOf(app).denyPermissions(CAMERA);
            sc.restart().resume();
            idle();
            none(n);
            shadowOf(app).grantPermissions(CAMERA);
            tap(sc.get().findViewById(R.id.im_select_potho), "album");
            pick(sc.get(), qrPic);
            back(page, r, sc.get());
            end(sc);
        });
        job("hwScan customizedMode periodic reminder (periodicTimeInterval 1)", () -> {
            m.hwScan(call("hwScan", "{scanOptions:{scanMode:'customizedMode', openPeriodicReminder:true, periodicTimeInterval:1,"
                    + " scanTypeOptions:{scanContinue:true}}}"), cb);
            ShadowActivity.IntentForResult r = started(page);
            ActivityController<CustomizedActivity> sc = Robolectric.buildActivity(CustomizedActivity.class, r.intent).setup();
            give("nothing in front of the camera for 1.5 s");
            Thread.sleep(1500);
            sc.pause();   // stops the reminder timer before idling, so that one reminder is shown
            idle();
            sc.resume();
            frame(remote(sc.get().getWindow().getDecorView()), "QR 'LATE-1'", seen("LATE-1", BarcodeFormat.QR_CODE, 180, 180, 205));
            tap(sc.get().findViewById(R.id.image_back), "back");
            end(sc);
        });
        job("hwScan multiProcessorMode", () -> {
            for (String[] codes : new String[][]{{"MULTI-A", "MULTI-B"}, {"MULTI-ONE"}}) {
                m.hwScan(call("hwScan", "{scanOptions:{scanMode:'multiProcessorMode', scanType:['QR']}}"), cb);
                ShadowActivity.IntentForResult r = started(page);
                ActivityController<MulitiprocessorActivity> sc = Robolectric.buildActivity(MulitiprocessorActivity.class, r.intent).setup();
                Bitmap f = screen();
                for (int i = 0; i < codes.length; i++) put(f, code(codes[i], BarcodeFormat.QR_CODE, 150, 150), 160, codes.length == 1 ? 235 : 120 + 230 * i);
                frame(remote(sc.get().getWindow().getDecorView()), "frame with QR " + String.join(" + ", codes), f);
                back(page, r, sc.get());
                end(sc);
            }
        });
        job("hwScan BitmapMode", () -> {
            for (Object[] c : new Object[][]{{"['QR']", qrPic}, {"['Code128','QR']", c128Pic}, {"['QR']", plainPic}}) {
                m.hwScan(call("hwScan", "{scanOptions:{scanMode:'BitmapMode', scanType:" + c[0] + "}}"), cb);
                ShadowActivity.IntentForResult r = started(page);
                give("album picks " + ((File) c[1]).getName());
                int n = answers;
                shadowOf(page).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(album((File) c[1])));
                none(n);
            }
        });
        job("hwScan Base64", () -> {
            String png = "data:image/png;base64," + Base64.encodeToString(png(code("PNG-B64-9", BarcodeFormat.QR_CODE, 200, 200)), Base64.NO_WRAP);
            for (String b64 : new String[]{generated[0], png, ""}) {
                JSONObject o = JSON.parseObject("{scanOptions:{scanMode:'Base64'}}");
                o.getJSONObject("scanOptions").put("pictureBase64", b64);
                int n = answers;
                m.hwScan(call("hwScan", o.toJSONString()), cb);
                none(n);
            }
        });
        job("HWScanModule page destroyed", () -> {
            give("page.onDestroy (routes onActivityDestroy: receiver unregistered)");
            pc.pause().stop().destroy();
            System.out.println("  receivers still registered: " + shadowOf(app).getRegisteredReceivers().size());
        });
    }

    /** The user answers the permission dialog; the runtime routes the answer to the page. */
    void permission(Activity page, boolean grant) {
        ShadowActivity.PermissionsRequest q = shadowOf(page).getLastRequestedPermission();
        give("permission dialog " + String.join(",", q.requestedPermissions) + " (code " + q.requestCode + "): user "
                + (grant ? "grants" : "denies"));
        int[] results = new int[q.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) shadowOf(app).grantPermissions(q.requestedPermissions);
        int n = answers;
        page.onRequestPermissionsResult(q.requestCode, q.requestedPermissions, results);
        none(n);
    }

    void defaultScreen(Activity page, Bitmap frame) {
        ShadowActivity.IntentForResult r = started(page);
        ActivityController<DefaultScanActivity> sc = Robolectric.buildActivity(DefaultScanActivity.class, r.intent).setup();
        frame(sc.get().getRemoteView(), "Scan Kit default screen", frame);
        back(page, r, sc.get());
        end(sc);
    }

    /** The screen `a` started for a result (not a permission dialog: those are answered in permission()). */
    ShadowActivity.IntentForResult started(Activity a) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        while (r != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) r = shadowOf(a).getNextStartedActivityForResult();
        return r;
    }

    /** The finished screen's result goes back to the page (and through its instance to the module). */
    void back(Activity page, ShadowActivity.IntentForResult r, Activity screen) {
        give("screen " + screen.getClass().getSimpleName() + " finished=" + screen.isFinishing() + ", result "
                + shadowOf(screen).getResultCode() + " routed back to the page");
        int n = answers;
        shadowOf(page).receiveResult(r.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        none(n);
    }

    // ---------------------------------------------------------------- the HWScan component
    void hwScanComponent() throws Exception {
        ActivityController<UniPageActivity> pc = Robolectric.buildActivity(UniPageActivity.class).setup();
        UniPageActivity page = pc.get();
        HWScan c = new HWScan(page.getInstance(), null, null);
        watched = page.getInstance();
        HWSanFragment[] f = new HWSanFragment[1];
        File pic = save(code("ALBUM-SHELF-9", BarcodeFormat.QR_CODE, 240, 240), "comp_album.png");
        File dir = new File(app.getFilesDir(), "component");

        job("HWScan on the page (properties, view, permission)", () -> {
            give("props scanSize {width:100,height:100} scanType ['QR'] scanResultImage true showScanFrame true filePath "
                    + tail(dir.getPath()) + " showScanLine true scanLineColor #00FF00 lineAnimationDuration 2 sleepTime 2 continue true");
            c.setScanSize(JSON.parseObject("{width:100,height:100}"));
            c.setScanType(JSONArray.parseArray("['QR']"));
            c.setScanResultImage(true);
            c.setShowScanFrame(true);
            c.setFilePath(dir.getPath());
            c.setShowScanLine(true);
            c.setScanLineColor("#00FF00");
            c.setLineAnimationDuration("2");
            c.setSleepTime(2);
            c.setContinue(true);
            LinearLayout v = c.createView();
            permission(page, true);
            int[] root = new int[2];
            page.getRoot().getLocationOnScreen(root);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(320, 150);
            lp.topMargin = 300 - root[1];   // the fragment puts its scan box 300 px lower than the drawn frame: a view 300 px down the screen
            give("view added to the page: 320x150 at screen y=300 (page content starts at y=" + root[1] + ")");
            page.getRoot().addView(v, lp);
            idle();   // a few frames: layout, the global-layout listener, the fragment commit
            f[0] = (HWSanFragment) page.getFragmentManager().findFragmentById(R.id.fl_scan);
            View area = f[0].getView().findViewById(R.id.scan_area);
            System.out.println("  fragment " + f[0].getClass().getSimpleName() + " box " + ScanSizeConfig.left + "," + ScanSizeConfig.top
                    + "-" + ScanSizeConfig.right + "," + ScanSizeConfig.bottom + " in the view; frame shown=" + (area.getVisibility() == View.VISIBLE)
                    + " " + area.getLayoutParams().width + "x" + area.getLayoutParams().height
                    + ", line shown=" + (f[0].getView().findViewById(R.id.view_scan_line).getVisibility() == View.VISIBLE));
            c.listeneScanResult(new Cb("listeneScanResult"));
        });
        job("HWScan scanResult (camera), continuous after sleepTime", () -> {
            frame(f[0].getRemoteView(), "QR 'SHELF-A1' in the drawn frame", qrAt("SHELF-A1"));
            frame(f[0].getRemoteView(), "QR 'WIFI:S:gcss-wh;T:WPA;P:pa55;;' at once", qrAt("WIFI:S:gcss-wh;T:WPA;P:pa55;;"));
            give("2 s pass"); idleFor(2000);
            frame(f[0].getRemoteView(), "QR 'WIFI:S:gcss-wh;T:WPA;P:pa55;;' again", qrAt("WIFI:S:gcss-wh;T:WPA;P:pa55;;"));
            idleFor(2000);
        });
        job("HWScan switchLight and lightVisible", () -> {
            give("switchLight() twice");
            int n = answers;
            c.switchLight();
            c.switchLight();
            none(n);
            Bitmap dark = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
            dark.eraseColor(0xFF101010);
            frame(f[0].getRemoteView(), "a dark frame", dark);
            frame(f[0].getRemoteView(), "a bright frame", screen());
        });
        job("HWScan pictureScan (album)", () -> {
            give("pictureScan()"); c.pictureScan();
            ShadowActivity.IntentForResult r = started(page);
            give("album picks " + pic.getName() + ", routed page -> instance -> component");
            int n = answers;
            shadowOf(page).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(album(pic)));
            none(n);
            idleFor(2000);
        });
        job("HWScan pauseScan / resumeScan, remotePause / remoteResume, remoteStop / remoteStart", () -> {
            give("pauseScan()"); c.pauseScan();
            frame(f[0].getRemoteView(), "QR 'P-1'", qrAt("P-1"));
            give("resumeScan()"); c.resumeScan();
            frame(f[0].getRemoteView(), "QR 'P-1'", qrAt("P-1"));
            idleFor(2000);
            give("remotePause()"); c.remotePause();
            frame(f[0].getRemoteView(), "QR 'P-2'", qrAt("P-2"));
            give("remoteResume()"); c.remoteResume();
            frame(f[0].getRemoteView(), "QR 'P-2'", qrAt("P-2"));
            idleFor(2000);
            give("remoteStop()"); c.remoteStop();
            frame(f[0].getRemoteView(), "QR 'P-3'", qrAt("P-3"));
            give("remoteStart()"); c.remoteStart();
            frame(f[0].getRemoteView(), "QR 'P-3'", qrAt("P-3"));
            idleFor(2000);
        });
        job("HWScan releaseAssets, then pauseScan / resumeScan on it (mistakes)", () -> {
            give("releaseAssets()"); c.releaseAssets();
            System.out.println("  remote view now " + f[0].getRemoteView());
            give("pauseScan(); resumeScan()"); c.pauseScan(); c.resumeScan();
            System.out.println("  (nothing happens)");
        });
        job("HWScan page destroyed", () -> {
            give("page.onDestroy (routes onActivityDestroy)");
            pc.pause().stop().destroy();
            System.out.println("  isCeartPage=" + ScanSizeConfig.isCeartPage);
        });
    }

    /** A screen-sized camera frame with a QR code in the component's drawn scan frame (screen y 325..425). */
    Bitmap qrAt(String text) {
        return seen(text, BarcodeFormat.QR_CODE, 96, 96, 375);
    }

    /** Events fired on the page since last time; consecutive events with the same parameters on one line. */
    void events() {
        List<Map.Entry<String, Map<String, Object>>> ev = watched == null ? List.of() : watched.events;
        while (eventsShown < ev.size()) {
            Map.Entry<String, Map<String, Object>> e = ev.get(eventsShown++);
            String names = e.getKey();
            while (eventsShown < ev.size() && ev.get(eventsShown).getValue().equals(e.getValue())) names += " + " + ev.get(eventsShown++).getKey();
            answers++;
            System.out.println("< event " + names + " " + show(e.getValue()));
        }
    }

    // ---------------------------------------------------------------- com.android.unipluginpicturewater
    void waterAndCompress() throws Exception {
        Bitmap photo = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);   // a picture: a blue-green gradient
        int[] rgb = new int[480 * 360];
        for (int i = 0; i < rgb.length; i++) rgb[i] = Color.rgb(30, 60 + i / 480 / 3, 120);
        photo.setPixels(rgb, 0, 480, 0, 0, 480, 360);
        File photoFile = save(photo, "photo.jpg");
        String photoB64 = "data:image/jpeg;base64," + Base64.encodeToString(java.nio.file.Files.readAllBytes(photoFile.toPath()), Base64.DEFAULT);
        Bitmap dot = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.RED);
        String iconPath = save(dot, "icon.png").getPath();

        String[] aligns = {"top-left", "top-right", "bottom-left", "bottom-right"};
        for (int a = 0; a < 4; a++) {
            boolean b64 = a % 2 == 1, icon = a >= 2, tile = a == 3;
            int align = a;
            job("WaterMaker " + aligns[a] + (b64 ? ", picture as base64" : ", picture as path") + (icon ? ", icon lines" : ", point lines") + (tile ? ", tiled text" : ""), () -> {
                JSONObject options = JSON.parseObject("{textColor:'#FFFF00', fontSize:" + (12 + align * 2) + ", decorate:'" + (icon ? "icon" : "point")
                        + "', topY:30, bottomY:30}");
                List<JSONObject> waters = new ArrayList<>();
                for (String t : new String[]{"仓库: 华东一号库", "操作员: 张三", "2024-05-01 08:30:00 这是一行很长的备注文字，用来看换行"}) {
                    JSONObject w = new JSONObject();
                    w.put("text", t);
                    if (icon) w.put("icon", iconPath);
                    waters.add(w);
                }
                give("waterMarkBitmap(" + options + ", " + (b64 ? show(photoB64) : photoFile.getName()) + ", isBase64=" + b64 + ", "
                        + waters.size() + " lines, isTile=" + tile + ", alignBottom=" + align + ", text='GCSS 内部资料', quality=0.2)");
                WaterMaker wm = new WaterMaker(app);
                wm.waterMarkBitmap(options, b64 ? photoB64 : photoFile.getPath(), b64, waters, tile, align, "GCSS 内部资料", 0.2f);
                printPicture(wm, photo);
            });
        }
        job("WaterMaker with a picture path that does not exist (mistake)", () -> {
            give("waterMarkBitmap({}, '/nope/missing.jpg', false, 1 line, false, 0, null, 1)");
            WaterMaker wm = new WaterMaker(app);
            List<JSONObject> one = new ArrayList<>(List.of(JSON.parseObject("{text:'x'}")));
            wm.waterMarkBitmap(new JSONObject(), "/nope/missing.jpg", false, one, false, 0, null, 1f);
            System.out.println("< getFile()=" + wm.getFile() + " getPath()=" + tail(wm.getPath()) + " getBase64String()=" + wm.getBase64String());
        });

        job("CompressUtils", () -> {
            Bitmap noise = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            java.util.Random rnd = new java.util.Random(7);
            int[] px = new int[600 * 600];
            for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | rnd.nextInt(0xFFFFFF);
            noise.setPixels(px, 0, 600, 0, 0, 600, 600);
            File big = save(noise, "noise.jpg");
            give("compressImage(" + big.getName() + " " + big.length() / 1024 + " KB, 60)");
            printFile(CompressUtils.compressImage(big, 60));
            give("compressImage(" + photoFile.getName() + " " + photoFile.length() / 1024 + " KB, 500)");
            printFile(CompressUtils.compressImage(photoFile, 500));
            give("compressImage(context, noise bitmap, 40f)");
            printFile(CompressUtils.compressImage(app, noise, 40f));
            give("compressImageNoPostfix(noise bitmap, 40)");
            printFile(CompressUtils.compressImageNoPostfix(noise, 40));
            give("compressImage(" + photoFile.getName() + ")");
            printFile(CompressUtils.compressImage(photoFile));
            give("getBitmapSize(noise bitmap 600x600)");
            System.out.println("< " + CompressUtils.getBitmapSize(noise) + " bytes");
        });
    }

    void printPicture(WaterMaker wm, Bitmap original) throws Exception {
        Bitmap b = decode(new File(wm.getPath()));
        System.out.println("< path " + tail(wm.getPath()) + " size " + wm.getFileSize() + " KB, base64 " + wm.getBase64String().length() + " chars");
        int w = b.getWidth(), h = b.getHeight();
        StringBuilder s = new StringBuilder("  picture " + w + "x" + h + " pixels:");
        int[][] at = {{w / 10, h / 10}, {w * 9 / 10, h / 10}, {w / 2, h / 2}, {w / 10, h * 9 / 10}, {w * 9 / 10, h * 9 / 10}};
        for (int[] p : at) s.append(String.format(" (%d,%d)=#%06X", p[0], p[1], b.getPixel(p[0], p[1]) & 0xFFFFFF));
        System.out.println(s);
        int[] yellow = new int[4], red = new int[4], changed = new int[4];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = b.getPixel(x, y), q = (x < w / 2 ? 0 : 1) + (y < h / 2 ? 0 : 2), o = original.getPixel(x * original.getWidth() / w, y * original.getHeight() / h);
            if (Color.red(c) > 180 && Color.green(c) > 180 && Color.blue(c) < 100) yellow[q]++;
            if (Color.red(c) > 180 && Color.green(c) < 80 && Color.blue(c) < 80) red[q]++;
            if (Math.abs(Color.red(c) - Color.red(o)) + Math.abs(Color.green(c) - Color.green(o)) + Math.abs(Color.blue(c) - Color.blue(o)) > 60) changed[q]++;
        }
        System.out.println("  quarters top-left/top-right/bottom-left/bottom-right: yellow text px " + java.util.Arrays.toString(yellow)
                + ", red icon px " + java.util.Arrays.toString(red) + ", changed px " + java.util.Arrays.toString(changed));
    }

    static Bitmap decode(File f) throws Exception {
        byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    void printFile(File f) throws Exception {
        if (f == null) { System.out.println("< null"); return; }
        Bitmap b = decode(f);
        System.out.println("< " + tail(f.getPath()) + " " + f.length() / 1024 + " KB" + (b == null ? "" : ", " + b.getWidth() + "x" + b.getHeight()));
    }

    // ---------------------------------------------------------------- small host helpers
    void job(String title, Job j) {
        System.out.println("\n== " + title + " ==");
        try {
            j.run();
        } catch (Throwable e) {
            StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
            System.out.println("!! " + e + (at == null ? "" : " at " + at));
        }
    }

    void give(String what) {
        System.out.println("> " + what);
    }

    /** A JavaScript call's options, written as the page's JavaScript would: printed and parsed. */
    JSONObject call(String method, String options) {
        JSONObject o = JSON.parseObject(options);
        System.out.println("> " + method + " " + show(o));
        return o;
    }

    void none(int before) {
        events();
        if (answers == before) System.out.println("< (no answer)");
    }

    void tap(View v, String what) {
        give("user taps " + what);
        int n = answers;
        v.performClick();
        idle();
        none(n);
    }

    /** The camera (stand-in) sees this frame. */
    void frame(Object camera, String what, Bitmap frame) {
        give("camera sees " + what);
        int n = answers;
        if (camera instanceof ScanPageActivity) ((ScanPageActivity) camera).onCameraFrame(frame);
        else ((RemoteView) camera).onCameraFrame(frame);
        idle();
        Activity a = camera instanceof Activity ? (Activity) camera : (Activity) ((View) camera).getContext();
        if (answers == n && a.isFinishing()) System.out.println("  (screen finished with result " + shadowOf(a).getResultCode() + ")");
        else none(n);
    }

    RemoteView remote(View v) {
        if (v instanceof RemoteView) return (RemoteView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            RemoteView r = remote(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    static void end(ActivityController<? extends Activity> c) {
        c.pause().stop().destroy();
        idle();
    }

    /** Lets 4 frames (60 ms) pass: with the Choreographer paused, a pending layout's sync barrier holds posted messages (broadcasts,
     *  fragment commits) until the next frame, and frames come only as the clock advances. */
    static void idle() {
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String tail(String path) {
        return path == null || path.length() < 50 ? path : "…" + path.substring(path.length() - 45);
    }

    static String shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    static String icon(ImageView iv) {
        if (iv.getDrawable() == null) return "none";
        int id = shadowOf(iv.getDrawable()).getCreatedFromResId();
        return id <= 0 ? "?" : iv.getResources().getResourceEntryName(id);
    }

    /** Black modules on white, with ZXing's quiet zone. */
    static Bitmap code(String text, BarcodeFormat format, int w, int h) {
        try {
            BitMatrix m = new MultiFormatWriter().encode(text, format, w, h,
                    format == BarcodeFormat.QR_CODE ? Map.of(EncodeHintType.CHARACTER_SET, "UTF-8") : Map.of());
            Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            return b;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** What the camera sees with no code in front of it: a gray screen-sized frame (320x470). */
    static Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        b.eraseColor(GRAY);
        return b;
    }

    /** A screen-sized frame with one code centred at (160, cy). */
    static Bitmap seen(String text, BarcodeFormat f, int w, int h, int cy) {
        return put(screen(), code(text, f, w, h), 160, cy);
    }

    static Bitmap put(Bitmap frame, Bitmap code, int cx, int cy) {
        new Canvas(frame).drawBitmap(code, cx - code.getWidth() / 2f, cy - code.getHeight() / 2f, null);
        return frame;
    }

    static byte[] png(Bitmap b) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    File save(Bitmap b, String name) throws Exception {
        File f = new File(new File(app.getFilesDir(), "host"), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The album (gallery provider) serves the file under a content:// uri. */
    Uri album(File f) {
        Uri u = Uri.parse("content://media/external/images/media/" + (++albumN));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> {
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return u;
    }

    /** JSON of an answer, long strings (base64 pictures) cut to a prefix and their length. */
    static String show(Object o) {
        String s = o instanceof String ? "\"" + o + "\"" : JSON.toJSONString(o);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int j = i + 1;
            if (s.charAt(i) == '"') while (j < s.length() && s.charAt(j) != '"') j += s.charAt(j) == '\\' ? 2 : 1;
            j = Math.min(j + (s.charAt(i) == '"' ? 1 : 0), s.length());
            boolean path = s.startsWith("\"/", i) || s.startsWith("\"file:", i);
            out.append(j - i <= (path ? 60 : 100) ? s.substring(i, j) : path ? "\"…" + s.substring(j - 40, j)
                    : s.substring(i, i + 40) + "…(" + (j - i - 2) + " chars)\"");
            i = j;
        }
        return out.toString();
    }
}
