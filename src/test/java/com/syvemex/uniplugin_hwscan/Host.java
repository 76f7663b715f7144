/*
 * Base class giving every test a fresh Robolectric UniPageActivity, its UniSDKInstance and a
 * recording callback, after resetting the static state that HWScanUtils and ScanSizeConfig keep
 * between tests. Helpers build QR bitmaps, compose camera frames, encode PNG as Base64, answer
 * album picks with a file, and pass a finished activity's result back to the page. The RealMedia
 * shadow, registered through @Config, makes picked pictures decode from their real bytes.
 */
package com.syvemex.uniplugin_hwscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import io.dcloud.feature.uniapp.UniPageActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Shared page setup and helpers for the plug-in's tests. */
@Config(shadows = Host.RealMedia.class)
abstract class Host {
    /** Robolectric's MediaStore.Images.Media.getBitmap returns a blank 100x100 bitmap: decode the picture as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            try (InputStream in = cr.openInputStream(uri)) {
                byte[] b = in.readAllBytes();
                return BitmapFactory.decodeByteArray(b, 0, b.length);
            }
        }
    }

    UniPageActivity page;
    UniSDKInstance inst;
    /**
     * One callback per test; every answer is appended, so earlier answers stay readable through
     * got.
     */
    final Rec cb = new Rec();

    // No ShadowChoreographer.setPaused(true): no test shows the scan line, and a paused
    // Choreographer leaves ViewRootImpl's sync barrier blocking posts (broadcasts, fragment commits).
    @Before
    public void setUpHost() {
        // Every data source reports a 100 ms clip, so ShadowMediaPlayer lets the module prepare
        // and start the tone.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // A new player per test, so isPlaying from an earlier test can't leak into the tone
        // checks.
        HWScanUtils.mediaPlayer = new MediaPlayer();
        // These static settings outlive a test; without the reset, options read in one test would
        // shape the next test's scan screens.
        ScanSizeConfig.scanWidth = ScanSizeConfig.scanHeight = 0;
        ScanSizeConfig.left = ScanSizeConfig.right = ScanSizeConfig.top = ScanSizeConfig.bottom = 0;
        ScanSizeConfig.sleepTime = 3;
        ScanSizeConfig.lineAnimationDuration = 3;
        ScanSizeConfig.scanTypes = new int[0];
        ScanSizeConfig.scanResultImage = ScanSizeConfig.showScanFrame = ScanSizeConfig.showScanLine = false;
        ScanSizeConfig.isCeartPage = false;
        ScanSizeConfig.filePath = ScanSizeConfig.customScanImageResultBase64 = "";
        ScanSizeConfig.scanLineColor = "#00FF00";
        // setup() brings the page to resumed, so it can start activities for result and receive
        // their results.
        page = Robolectric.buildActivity(UniPageActivity.class).setup().get();
        inst = page.getInstance();
    }

    void grant(String... p) {
        // Granted on the application, so checkSelfPermission sees them in the page and in every
        // scanning activity.
        shadowOf(page.getApplication()).grantPermissions(p);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms, running tasks posted with delays up to
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Bitmap qr(String text, int size) throws Exception {
        // Returns a black-on-white ARGB bitmap of at least size x size; ScanUtil.buildBitmap
        // throws if the text can't be encoded.
        return ScanUtil.buildBitmap(text, HmsScan.QRCODE_SCAN_TYPE, size, size, null);
    }

    /** A camera frame: bg colour with each code drawn at its x,y (args: code, x, y, ...). */
    static Bitmap frame(int w, int h, int bg, Object... codes) {
        Bitmap f = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(f);
        c.drawColor(bg);
        // Codes are read in triples of bitmap, x, y; a count that isn't a multiple of 3 or a wrong
        // type throws.
        for (int i = 0; i < codes.length; i += 3) {
            c.drawBitmap((Bitmap) codes[i], (int) codes[i + 1], (int) codes[i + 2], null);
        }
        return f;
    }

    static Bitmap frame(int w, int h, Bitmap code, int x, int y) {
        return frame(w, h, Color.WHITE, code, x, y);
    }

    static String b64(Bitmap b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // PNG is lossless, so decoding gets the exact pixels back; the quality value doesn't apply
        // to PNG.
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        // Base64.DEFAULT breaks lines, so whatever decodes this must allow newlines.
        return Base64.encodeToString(o.toByteArray(), Base64.DEFAULT);
    }

    /** Answers the album pick that a started for result, with the picture as a file. */
    static void pickBack(Activity a, Bitmap picture) throws Exception {
        // Consumes the page's pending start; the assertion fails if it wasn't an album pick.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        File f = File.createTempFile("pick", ".png", a.getCacheDir());
        try (FileOutputStream o = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Delivers RESULT_OK with the file Uri as the picked item, as a gallery would; RealMedia
        // then decodes that file.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Routes a finished screen's result back to the page. */
    void routeBack(IntentForResult r, Activity screen) {
        // Uses the result code and intent the screen gave setResult before finishing.
        shadowOf(page).receiveResult(r.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        // Keys are cast to String; an odd number of arguments throws.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** detail of the last event of that name, or null. */
    @SuppressWarnings("unchecked")
    Map<String, Object> event(String name) {
        Map<String, Object> d = null;
        for (Map.Entry<String, Map<String, Object>> e : inst.events) {
            // Later matches overwrite earlier ones, so the last event of that name wins; null when
            // there is none.
            if (e.getKey().equals(name)) d = (Map<String, Object>) e.getValue().get("detail");
        }
        return d;
    }

    static class Rec implements UniJSCallback {
        final List<JSONObject> got = new ArrayList<>();

        public void invoke(Object d) {
            // Both invoke forms record the answer; anything other than a JSONObject fails the
            // cast.
            got.add((JSONObject) d);
        }

        public void invokeAndKeepAlive(Object d) {
            got.add((JSONObject) d);
        }

        JSONObject last() {
            return got.isEmpty() ? null : got.get(got.size() - 1);
        }
    }
}
