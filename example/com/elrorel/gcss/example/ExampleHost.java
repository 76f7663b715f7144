/*
 * Runs three uni-app plug-ins under Robolectric the way a host app would. It builds a page
 * activity, makes each plug-in call with JSON options parsed from JavaScript-style text, and plays
 * the user, album and camera by feeding taps, picked pictures and bitmap frames, printing every
 * exchange. run calls the job groups in a fixed order, and job() wraps each step so a throwable is
 * printed and the next job still runs. Callbacks and page events share the answers counter, which
 * helpers snapshot before an action to report "(no answer)" afterwards. Scan screens are started
 * by hand from the intent the page recorded and torn down by end().
 */
package com.elrorel.gcss.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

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
import com.maning.mlkitscanner.scan.ScanPageActivity;
import com.syvemex.uniplugin_hwscan.CustomizedActivity;
import com.syvemex.uniplugin_hwscan.HWSanFragment;
import com.syvemex.uniplugin_hwscan.HWScan;
import com.syvemex.uniplugin_hwscan.HWScanModule;
import com.syvemex.uniplugin_hwscan.MulitiprocessorActivity;
import com.syvemex.uniplugin_hwscan.R;

import io.dcloud.feature.uniapp.UniPageActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The uni-app host's part for the three plug-ins: a page, its JavaScript calls, the user and the device. One run of each job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.DeviceGallery.class)
public class ExampleHost {
    /** The device's part: Robolectric's MediaStore.Images.Media.getBitmap answers a blank 100x100 bitmap; a device decodes the picture. */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceGallery {
        /**
         * Reads every byte of the uri's stream and decodes it, so a picture served by album()
         * reaches the plug-ins with its real pixels.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws java.io.IOException {
            try (java.io.InputStream in = cr.openInputStream(uri)) {
                byte[] b = in.readAllBytes();
                return BitmapFactory.decodeByteArray(b, 0, b.length);
            }
        }
    }

    /**
     * answers counts callback invocations and printed events; albumN makes each album uri unique;
     * eventsShown is how far into watched's events printing has got; last keeps the newest
     * callback data for jobs that read it back.
     */
    Application app;
    int answers, albumN, eventsShown;
    UniSDKInstance watched;   // the page instance whose fired events are printed
    Object last;

    /**
     * Like Runnable but allowed to throw, so job bodies and the method references in job 16 can
     * throw checked exceptions.
     */
    interface Job { void run() throws Exception; }

    /** A JavaScript callback: prints what it is given. */
    class Cb implements UniJSCallback {
        final String name;
        Cb(String name) { this.name = name; }
        /**
         * Each invocation counts as one answer, which is what none() and frame() compare against.
         */
        public void invoke(Object data) { answers++; last = data; System.out.println("< " + name + " " + show(data)); }
        /**
         * Kept-alive callbacks are counted and printed exactly like one-shot ones.
         */
        public void invokeAndKeepAlive(Object data) { invoke(data); }
    }

    @Test
    public void run() throws Exception {
        // With frames paused they arrive only when idle() advances the clock, so the endless
        // animations cannot keep the looper busy.
        ShadowChoreographer.setPaused(true);   // the scan lines' endless animations
        // Every media source reports a 100 ms duration and no preparation delay, so a beep can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));   // the prompt tone
        app = RuntimeEnvironment.getApplication();
        scanner();
        hwScanModule();
        hwScanComponent();
        waterAndCompress();
    }

    // ---------------------------------------------------------------- com.ba.scanner
    void scanner() throws Exception {
        // setup() takes the page through its whole lifecycle, and createModule ties the module to
        // this page's instance.
        UniPageActivity page = Robolectric.buildActivity(UniPageActivity.class).setup().get();
        Scanner scanner = page.getInstance().createModule(new Scanner());
        Cb cb = new Cb("onScan");
        // Saved as PNG for job 2's album pick.
        File qrPic = save(code("ALBUM-QR-7", BarcodeFormat.QR_CODE, 240, 240), "album_qr.png");
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);   // the user has allowed the camera

        job("1. scanner onScan, single scan", () -> {
            scanner.onScan(call("onScan", "{hintText:'对准二维码', isShowBeep:false}"), cb);
            // Takes the intent onScan just started and brings that screen up.
            ActivityController<ScanPageActivity> sc = scanPage(page);
            frame(sc.get(), "QR 'https://gcss.example/a?id=1'", seen("https://gcss.example/a?id=1", BarcodeFormat.QR_CODE, 200, 200, 235));
            end(sc);
        });
        job("2. scanner onScan, continuous scanning and an album pick", () -> {
            scanner.onScan(call("onScan", "{isContinuous:true, scanTimeSpace:1500}"), cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            frame(sc.get(), "QR '第1件'", seen("第1件", BarcodeFormat.QR_CODE, 200, 200, 235));
            // The album button is found by its tag; tapping it should start a pick that pick()
            // answers.
            tap(sc.get().getWindow().getDecorView().findViewWithTag("album"), "album button");
            pick(sc.get(), qrPic);
            give("user presses back");
            sc.get().onBackPressed();
            end(sc);
        });
        job("3. scanner onScan, custom shade view with customEvents", () -> {
            scanner.onScan(call("onScan", "{customResName:'scan_custom_view', customEvents:[{resId:'iv_back',name:'back',show:true}]}"), cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            tap(sc.get().findViewById(R.id.iv_back), "iv_back");
            end(sc);
        });
        job("4. scanner onScan, custom web page and its Android interface", () -> {
            scanner.onScan(call("onScan", "{customWebview:'about:blank', isContinuous:true}"), cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            WebView web = sc.get().findViewById(R.id.custom_webview);
            JsCallBack android = (JsCallBack) shadowOf(web).getJavascriptInterface("Android");   // window.Android
            give("page JS: Android.sendMsg('{\"step\":2}')"); android.sendMsg("{\"step\":2}");
            frame(sc.get(), "QR 'ITEM-9'", seen("ITEM-9", BarcodeFormat.QR_CODE, 200, 200, 235));
            System.out.println("< page JS evaluated: " + shadowOf(web).getLastEvaluatedJavascript());
            give("page JS: Android.closeScan()"); android.closeScan();
            end(sc);
        });
        job("5. scanner onScan, barcodeFormats", () -> {
            scanner.onScan(call("onScan", "{barcodeFormats:['Code 128']}"), cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            frame(sc.get(), "Code 128 'GCSS-0042'", seen("GCSS-0042", BarcodeFormat.CODE_128, 280, 90, 235));
            end(sc);
        });
        job("6. scanner onClose", () -> {
            scanner.onScan(call("onScan", "{}"), cb);
            ActivityController<ScanPageActivity> sc = scanPage(page);
            give("onClose()");
            scanner.onClose(new Cb("onClose"));
            end(sc);
        });
    }

    /** The MN scan page that onScan started (plain startActivity). */
    ActivityController<ScanPageActivity> scanPage(Activity page) {
        Intent i = shadowOf(page).getNextStartedActivity();
        return Robolectric.buildActivity(ScanPageActivity.class, i).setup();
    }

    /** The album answers a pick started by `screen` with the picture file. */
    void pick(Activity screen, File picture) {
        // Takes the oldest for-result start the screen made and answers it with RESULT_OK and an
        // album uri, just as the gallery would.
        ShadowActivity.IntentForResult r = shadowOf(screen).getNextStartedActivityForResult();
        give("album picks " + picture.getName());
        // The snapshot lets none() report a pick that produced no callback and no event.
        int n = answers;
        shadowOf(screen).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(album(picture)));
        idle();
        none(n);
    }

    // ---------------------------------------------------------------- com.syvemex.uniplugin_hwscan: HWScanModule
    void hwScanModule() throws Exception {
        UniPageActivity page = Robolectric.buildActivity(UniPageActivity.class).setup().get();
        HWScanModule m = page.getInstance().createModule(new HWScanModule());
        Cb cb = new Cb("hwScan");
        // A one-slot array lets job 7's lambda hand the generated picture to job 12.
        String[] generated = new String[1];
        // Denying the camera makes job 8 go through the permission request.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);   // the camera is not allowed yet: hwScan asks for it

        job("7. HWScanModule generatingCode", () -> {
            m.generatingCode(call("generatingCode", "{content:'https://gcss.example/item/42', codeType:'QR', width:240, height:240}"),
                    new Cb("generatingCode"));
            // The generated picture comes back as the photo field of the callback data; if no
            // callback came, the cast or lookup fails and job() prints the error.
            generated[0] = ((JSONObject) last).getString("photo");
        });
        job("8. hwScan defaultMode, after the permission request is granted", () -> {
            m.hwScan(call("hwScan", "{scanOptions:{scanMode:'defaultMode', scanType:['QR']}}"), cb);
            // Answers the permission request hwScan made before it starts any screen.
            permission(page);
            ShadowActivity.IntentForResult r = started(page);
            ActivityController<DefaultScanActivity> sc = Robolectric.buildActivity(DefaultScanActivity.class, r.intent).setup();
            // Frame 320x470 with a 200x200 QR centred at y=235.
            frame(sc.get().getRemoteView(), "QR 'DEFAULT-QR-1' on the Scan Kit screen", seen("DEFAULT-QR-1", BarcodeFormat.QR_CODE, 200, 200, 235));
            back(page, r, sc.get());
            end(sc);
        });
        job("9. hwScan customizedMode", () -> {
            String dir = new File(app.getFilesDir(), "scans").getPath();
            // The directory path is spliced into the option text, so it must contain no quote
            // characters.
            m.hwScan(call("hwScan", "{scanOptions:{scanMode:'customizedMode', scanType:['QR'], scanResultImage:true, filePath:'" + dir + "',"
                    + " scanTypeOptions:{scanTitle:'扫码入库', showLight:true, scanMessage:'将二维码放入框内'}}}"), cb);
            ShadowActivity.IntentForResult r = started(page);
            ActivityController<CustomizedActivity> sc = Robolectric.buildActivity(CustomizedActivity.class, r.intent).setup();
            // The layout is searched for its camera view; this QR is 180x180 and centred at y=205.
            frame(remote(sc.get().getWindow().getDecorView()), "QR 'SKU-10086' inside the scan box", seen("SKU-10086", BarcodeFormat.QR_CODE, 180, 180, 205));
            back(page, r, sc.get());
            end(sc);
        });
        job("10. hwScan multiProcessorMode", () -> {
            m.hwScan(call("hwScan", "{scanOptions:{scanMode:'multiProcessorMode', scanType:['QR']}}"), cb);
            ShadowActivity.IntentForResult r = started(page);
            ActivityController<MulitiprocessorActivity> sc = Robolectric.buildActivity(MulitiprocessorActivity.class, r.intent).setup();
            // Two 150x150 codes centred at y=120 and y=350 span rows 45-195 and 275-425 of the
            // 470-row frame, so they never overlap.
            Bitmap f = put(seen("MULTI-A", BarcodeFormat.QR_CODE, 150, 150, 120), code("MULTI-B", BarcodeFormat.QR_CODE, 150, 150), 160, 350);
            frame(remote(sc.get().getWindow().getDecorView()), "a frame with QR 'MULTI-A' and QR 'MULTI-B'", f);
            back(page, r, sc.get());
            end(sc);
        });
        job("11. hwScan BitmapMode", () -> {
            File pic = save(code("BITMAP-QR-1", BarcodeFormat.QR_CODE, 240, 240), "bm_qr.png");
            m.hwScan(call("hwScan", "{scanOptions:{scanMode:'BitmapMode', scanType:['QR']}}"), cb);
            ShadowActivity.IntentForResult r = started(page);
            give("album picks " + pic.getName());
            // BitmapMode starts no scan screen, so the pick result goes straight back to the page
            // and the overridden getBitmap decodes the file.
            shadowOf(page).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(album(pic)));
        });
        job("12. hwScan Base64 (the picture generatingCode gave)", () -> {
            JSONObject o = JSON.parseObject("{scanOptions:{scanMode:'Base64'}}");
            // The base64 text is put into the object rather than spliced into the option text, so
            // its characters need no quoting.
            o.getJSONObject("scanOptions").put("pictureBase64", generated[0]);
            m.hwScan(call("hwScan", o.toJSONString()), cb);
        });
        job("13. HWScanModule showToast", () -> {
            give("showToast('保存成功')");
            m.showToast("保存成功");
            System.out.println("< toast shown: " + ShadowToast.getTextOfLatestToast());
        });
        job("14. HWScanModule clearCacheWithFilePath", () -> {
            // The gray frame is saved only so there is a real file whose path can be cleared.
            File f = save(screen(), "cache_a.jpg");
            give("clearCacheWithFilePath(" + show(f.getPath()) + ")");
            m.clearCacheWithFilePath(f.getPath(), new Cb("clearCacheWithFilePath"));
        });
    }

    /** The user grants what the permission dialog asks; the runtime routes the answer to the page. */
    void permission(Activity page) {
        // Throws if nothing asked for a permission; job() then prints the error.
        ShadowActivity.PermissionsRequest q = shadowOf(page).getLastRequestedPermission();
        give("permission dialog " + String.join(",", q.requestedPermissions) + ": user grants");
        // Granting before dispatching the result means any permission check made from the result
        // callback already passes.
        shadowOf(app).grantPermissions(q.requestedPermissions);
        // One PERMISSION_GRANTED per requested permission, in the same order as
        // requestedPermissions.
        int[] results = new int[q.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        page.onRequestPermissionsResult(q.requestCode, q.requestedPermissions, results);
    }

    /** The screen `a` started for a result (not a permission dialog: those are answered in permission()). */
    ShadowActivity.IntentForResult started(Activity a) {
        // Robolectric records requestPermissions as a for-result start with this action, so those
        // starts are skipped; returns null when no other start is left.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        while (r != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) r = shadowOf(a).getNextStartedActivityForResult();
        return r;
    }

    /** The finished screen's result goes back to the page (and through its instance to the module). */
    void back(Activity page, ShadowActivity.IntentForResult r, Activity screen) {
        give("screen " + screen.getClass().getSimpleName() + " finished, its result routed back to the page");
        // The original request intent is reused so the page receives the same request code it
        // asked with, together with the code and data the finished screen set.
        shadowOf(page).receiveResult(r.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    // ---------------------------------------------------------------- the HWScan component
    void hwScanComponent() throws Exception {
        UniPageActivity page = Robolectric.buildActivity(UniPageActivity.class).setup().get();
        // Setting watched here means this page's events are the ones events() prints from now on.
        HWScan c = new HWScan(page.getInstance(), null, null);
        watched = page.getInstance();

        job("15. HWScan component on the page: properties, view, a scan", () -> {
            File dir = new File(app.getFilesDir(), "component");
            give("props scanSize {width:100,height:100} scanType ['QR'] scanResultImage true filePath " + show(dir.getPath())
                    + " showScanFrame true showScanLine true sleepTime 2 continue true");
            // The 100x100 scan box leaves room for the 96x96 code drawn in the frame below.
            c.setScanSize(JSON.parseObject("{width:100,height:100}"));
            c.setScanType(JSONArray.parseArray("['QR']"));
            c.setScanResultImage(true);
            c.setFilePath(dir.getPath());
            c.setShowScanFrame(true);
            c.setShowScanLine(true);
            c.setSleepTime(2);
            c.setContinue(true);
            View v = c.createView();
            permission(page);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(320, 150);
            lp.topMargin = 300;   // the fragment reads its scan box 300 px below the frame it draws: a view 300 px down the screen
            give("view added to the page: 320x150 at screen y=300");
            // The view covers screen rows 300-450, whose middle is y=375, where the job's QR is
            // centred.
            page.getRoot().addView(v, lp);
            idle();   // a few frames: layout, the global-layout listener, the fragment commit
            // Only available after idle() has let the fragment commit run.
            HWSanFragment f = (HWSanFragment) page.getFragmentManager().findFragmentById(R.id.fl_scan);
            give("listeneScanResult(callback)");
            c.listeneScanResult(new Cb("listeneScanResult"));
            frame(f.getRemoteView(), "QR 'SHELF-A1' in the drawn frame", seen("SHELF-A1", BarcodeFormat.QR_CODE, 96, 96, 375));
        });
        job("16. HWScan component methods", () -> {
            File pic = save(code("ALBUM-SHELF-9", BarcodeFormat.QR_CODE, 240, 240), "comp_album.png");
            // calls and names are parallel arrays; index 1, pictureScan, is the only call that
            // starts an album pick.
            Job[] calls = {c::switchLight, c::pictureScan, c::pauseScan, c::resumeScan, c::remotePause, c::remoteResume,
                    c::remoteStop, c::remoteStart, c::releaseAssets};
            String[] names = {"switchLight", "pictureScan", "pauseScan", "resumeScan", "remotePause", "remoteResume",
                    "remoteStop", "remoteStart", "releaseAssets"};
            for (int i = 0; i < calls.length; i++) {
                give(names[i] + "()");
                int n = answers;
                calls[i].run();
                // The pick is answered through the page so the result travels page, then instance,
                // then component.
                if (i == 1) {
                    ShadowActivity.IntentForResult r = started(page);
                    give("album picks " + pic.getName() + ", routed page -> instance -> component");
                    shadowOf(page).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(album(pic)));
                }
                idle();
                // Each call gets its own snapshot, so a silent call shows as "(no answer)" on its
                // own line.
                none(n);
            }
        });
    }

    /** Events fired on the page since last time; consecutive events with the same parameters on one line. */
    void events() {
        // Nothing is printed until a page is watched.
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
        // i/480 is the row, so green runs from 60 at row 0 to 179 at row 359 while red and blue
        // stay fixed.
        for (int i = 0; i < rgb.length; i++) rgb[i] = Color.rgb(30, 60 + i / 480 / 3, 120);
        photo.setPixels(rgb, 0, 480, 0, 0, 480, 360);
        File photoFile = save(photo, "photo.jpg");

        job("17. WaterMaker waterMarkBitmap", () -> {
            JSONObject options = JSON.parseObject("{textColor:'#FFFF00', fontSize:14, decorate:'point', topY:30, bottomY:30}");
            List<JSONObject> waters = new ArrayList<>();
            for (String t : new String[]{"仓库: 华东一号库", "操作员: 张三"}) waters.add(JSON.parseObject("{text:'" + t + "'}"));
            give("waterMarkBitmap(" + options + ", " + photoFile.getName() + ", isBase64=false, " + waters
                    + ", isTile=false, alignBottom=3, text='GCSS 内部资料', quality=0.5)");
            WaterMaker wm = new WaterMaker(app);
            // Arguments follow the printed order: options, source path, not base64, the text
            // lines, no tiling, alignBottom 3, the extra text and quality 0.5.
            wm.waterMarkBitmap(options, photoFile.getPath(), false, waters, false, 3, "GCSS 内部资料", 0.5f);
            System.out.println("< getPath() " + show(wm.getPath()) + ", getFileSize() " + wm.getFileSize() + " KB, getBase64String() "
                    + wm.getBase64String().length() + " chars");
        });
        job("18. CompressUtils compressImage", () -> {
            give("compressImage(" + photoFile.getName() + " " + photoFile.length() + " bytes)");
            // The printed sizes let the reader compare the input and output byte counts.
            File out = CompressUtils.compressImage(photoFile);
            System.out.println("< " + show(out.getPath()) + " " + out.length() + " bytes");
        });
    }

    // ---------------------------------------------------------------- small host helpers
    void job(String title, Job j) {
        System.out.println("\n== " + title + " ==");
        try {
            // Catching Throwable keeps a failing job, including an Error, from stopping the jobs
            // after it; only the top stack frame is printed.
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
        // fastjson accepts single-quoted strings and unquoted keys, so options can be written as
        // the page's JavaScript writes them.
        JSONObject o = JSON.parseObject(options);
        System.out.println("> " + method + " " + show(o));
        return o;
    }

    void none(int before) {
        // Pending events are printed first because they count as answers.
        events();
        if (answers == before) System.out.println("< (no answer)");
    }

    void tap(View v, String what) {
        give("user taps " + what);
        int n = answers;
        // idle() runs the work the click posted before the answer count is checked.
        v.performClick();
        idle();
        none(n);
    }

    /** The camera (stand-in) sees this frame. */
    void frame(Object camera, String what, Bitmap frame) {
        give("camera sees " + what);
        int n = answers;
        // A ScanPageActivity takes frames itself; anything else must be a RemoteView, or the cast
        // throws.
        if (camera instanceof ScanPageActivity) ((ScanPageActivity) camera).onCameraFrame(frame);
        else ((RemoteView) camera).onCameraFrame(frame);
        idle();
        // A RemoteView's screen is its context.
        Activity a = camera instanceof Activity ? (Activity) camera : (Activity) ((View) camera).getContext();
        // A screen that closes with setResult makes no callback until the page receives its
        // result, so that case is reported instead of "(no answer)".
        if (answers == n && a.isFinishing()) System.out.println("  (screen finished with its result)");
        else none(n);
    }

    RemoteView remote(View v) {
        // Depth-first search that returns the first RemoteView found, or null if there is none.
        if (v instanceof RemoteView) return (RemoteView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            RemoteView r = remote(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    static void end(ActivityController<? extends Activity> c) {
        // The screen is torn down in lifecycle order, and idle() then runs the work posted during
        // teardown.
        c.pause().stop().destroy();
        idle();
    }

    /** Lets 4 frames (60 ms) pass: with the Choreographer paused, a pending layout's sync barrier holds posted messages (broadcasts,
     *  fragment commits) until the next frame, and frames come only as the clock advances. */
    static void idle() {
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** Black modules on white, with ZXing's quiet zone. */
    static Bitmap code(String text, BarcodeFormat format, int w, int h) {
        try {
            // Only QR codes get the UTF-8 hint, so Chinese text encodes correctly; other formats
            // are given no hints.
            BitMatrix m = new MultiFormatWriter().encode(text, format, w, h,
                    format == BarcodeFormat.QR_CODE ? Map.of(EncodeHintType.CHARACTER_SET, "UTF-8") : Map.of());
            Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
            // The matrix can be larger than the requested size, so the bitmap takes the matrix's
            // own width and height.
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            return b;
        } catch (Exception e) {
            // Wrapped unchecked so static helpers and lambdas can call this without declaring
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    /** What the camera sees with no code in front of it: a gray screen-sized frame (320x470). */
    static Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFD8D8D8);
        return b;
    }

    /** A screen-sized frame with one code centred at (160, cy). */
    static Bitmap seen(String text, BarcodeFormat f, int w, int h, int cy) {
        // Always a fresh gray frame, so codes from earlier frames never carry over.
        return put(screen(), code(text, f, w, h), 160, cy);
    }

    static Bitmap put(Bitmap frame, Bitmap code, int cx, int cy) {
        // The code's centre lands on (cx, cy); the frame itself is drawn on and returned.
        new Canvas(frame).drawBitmap(code, cx - code.getWidth() / 2f, cy - code.getHeight() / 2f, null);
        return frame;
    }

    File save(Bitmap b, String name) throws Exception {
        File f = new File(new File(app.getFilesDir(), "host"), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG for .png names and JPEG at quality 90 for any other name; PNG ignores the
            // quality value.
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The album (gallery provider) serves the file under a content:// uri. */
    Uri album(File f) {
        // A new number for every call keeps earlier registered uris unchanged.
        Uri u = Uri.parse("content://media/external/images/media/" + (++albumN));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> {
            try {
                // A fresh stream is opened for each read of the uri; FileNotFoundException is
                // rethrown unchecked because the supplier cannot throw checked exceptions.
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return u;
    }

    /** JSON of an answer, long strings (base64 pictures) cut to a prefix and their length, long paths to their end. */
    static String show(Object o) {
        // A bare String is quoted by hand, and anything else becomes JSON, so both are cut the
        // same way below.
        String s = o instanceof String ? "\"" + o + "\"" : JSON.toJSONString(o);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int j = i + 1;
            // From an opening quote, scan to the closing one, stepping over escapes two characters
            // at a time; outside strings each character is its own token.
            if (s.charAt(i) == '"') while (j < s.length() && s.charAt(j) != '"') j += s.charAt(j) == '\\' ? 2 : 1;
            // Includes the closing quote, capped at the end for an unterminated string.
            j = Math.min(j + (s.charAt(i) == '"' ? 1 : 0), s.length());
            boolean path = s.startsWith("\"/", i) || s.startsWith("\"file:", i);
            // Paths over 60 characters keep their last 40; other tokens over 100 keep their first
            // 40 plus the content length without quotes, so a 5000-character base64 string prints
            // as 40 characters then "…(5000 chars)".
            out.append(j - i <= (path ? 60 : 100) ? s.substring(i, j) : path ? "\"…" + s.substring(j - 40, j)
                    : s.substring(i, i + 40) + "…(" + (j - i - 2) + " chars)\"");
            i = j;
        }
        return out.toString();
    }
}
