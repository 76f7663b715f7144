/*
 * Drives HWScanModule on a Robolectric UniPageActivity: each test calls one module method with
 * fastjson options and the shared recording callback cb, then reads the last JSON the module
 * answered. Camera tests grant CAMERA, take the intent the page started for result, build the
 * scanning activity from it, hand a bitmap to its RemoteView's onCameraFrame, and pass the
 * finished activity's result back to the page so the module can answer cb. Picture modes take a
 * picked file or a Base64 PNG instead of a camera frame. Other tests cover code generation, the
 * permission request, toasts and cache deletion.
 */
package com.syvemex.uniplugin_hwscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.util.Base64;
import android.view.Gravity;

import com.huawei.hms.hmsscankit.DefaultScanActivity;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HWScanModuleTest extends Host {
    /**
     * generatingCode's photo must begin with this prefix, which is cut off before Base64 decoding.
     */
    static final String JPEG = "data:image/jpeg;base64,";
    HWScanModule m;

    @Before
    public void setUp() {
        // JUnit runs Host.setUpHost before this method, so inst already belongs to the fresh page
        // and the module is attached to it.
        m = inst.createModule(new HWScanModule());
    }

    void scan(Object... kv) {
        // Wraps the pairs as {"scanOptions": {...}}, the shape hwScan reads, and answers through
        // cb.
        m.hwScan(json("scanOptions", json(kv)), cb);
    }

    IntentForResult started() {
        // Robolectric removes the intent it returns from its queue, so each call gives the next
        // pending start, or null when none is left.
        return shadowOf(page).getNextStartedActivityForResult();
    }

    @Test
    public void generatingCodeGivesJpegThatDecodesToContent() {
        m.generatingCode(json("content", "gcss-123", "codeType", "QR", "width", 300, "height", 300), cb);
        assertEquals("success", cb.last().getString("msg"));
        String photo = cb.last().getString("photo");
        assertTrue(photo.startsWith(JPEG));
        // Round trip: strip the prefix, Base64-decode the JPEG, check the requested 300 px width
        // survived, then decode the QR back to its content.
        byte[] jpg = Base64.decode(photo.substring(JPEG.length()), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(300, b.getWidth());
        assertEquals("gcss-123", ScanUtil.decodeWithBitmap(page, b, null)[0].getOriginalValue());
    }

    @Test
    public void generatingCodeMessages() {
        // Each call breaks one rule, and cb.got keeps every answer in order: no height, empty
        // content, empty codeType, then "abc", which ZXing can't encode as EAN-13, so the failure
        // message comes last.
        m.generatingCode(json("content", "x", "codeType", "QR", "width", 100), cb);
        m.generatingCode(json("content", "", "codeType", "QR", "width", 100, "height", 100), cb);
        m.generatingCode(json("content", "x", "codeType", "", "width", 100, "height", 100), cb);
        m.generatingCode(json("content", "abc", "codeType", "EAN-13", "width", 100, "height", 100), cb);
        assertEquals(Arrays.asList("请传入生成码的宽高", "content不能为空", "codeType不能为空", "生成码失败"),
                Arrays.asList(cb.got.get(0).get("msg"), cb.got.get(1).get("msg"), cb.got.get(2).get("msg"), cb.got.get(3).get("msg")));
    }

    @Test
    public void defaultModeReturnsScanKitResult() throws Exception {
        // Without CAMERA, RemoteView.onStart leaves the camera closed and onCameraFrame ignores
        // every frame.
        grant(Manifest.permission.CAMERA);
        scan("scanMode", "defaultMode", "scanType", Arrays.asList("QR"));
        IntentForResult r = started();
        // setup() runs create, start and resume, which the RemoteView needs before it decodes a
        // frame.
        DefaultScanActivity s = Robolectric.buildActivity(DefaultScanActivity.class, r.intent).setup().get();
        // The screen scans once (not continuously), so the first code found sets RESULT_OK and
        // finishes it.
        s.getRemoteView().onCameraFrame(qr("default-1", 200));
        assertTrue(s.isFinishing());
        // Only the page's onActivityResult lets the module turn the returned HmsScan into cb's
        // answer.
        routeBack(r, s);
        assertEquals("default-1", cb.last().getString("result"));
    }

    @Test
    public void promptToneBeepsAndVibratesOnResult() throws Exception {
        grant(Manifest.permission.CAMERA);
        scan("scanMode", "defaultMode", "promptTone", true);
        IntentForResult r = started();
        DefaultScanActivity s = Robolectric.buildActivity(DefaultScanActivity.class, r.intent).setup().get();
        s.getRemoteView().onCameraFrame(qr("tone", 200));
        // Nothing plays at decode time; the tone starts only once the result reaches the module.
        assertFalse(HWScanUtils.mediaPlayer.isPlaying());
        routeBack(r, s);
        assertEquals("tone", cb.last().getString("result"));
        assertTrue(HWScanUtils.mediaPlayer.isPlaying());
        // The module asked the vibrator for 200 ms.
        assertEquals(200, shadowOf((Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void multiProcessorModeGivesListForTwoCodesAndTextForOne() throws Exception {
        grant(Manifest.permission.CAMERA);
        // Two 200 px codes in a 440x220 white frame: a spans x 10-210, b spans x 230-430, leaving
        // a 20 px gap so both are found.
        Bitmap a = qr("multi-a", 200), b = qr("multi-b", 200);
        scan("scanMode", "multiProcessorMode", "scanType", Arrays.asList("QR"));
        IntentForResult r = started();
        MulitiprocessorActivity s = Robolectric.buildActivity(MulitiprocessorActivity.class, r.intent).setup().get();
        remote(s).onCameraFrame(frame(440, 220, android.graphics.Color.WHITE, a, 10, 10, b, 230, 10));
        routeBack(r, s);
        // Compared as sets because the multi-code reader's order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("multi-a", "multi-b")),
                new HashSet<>(cb.last().getJSONArray("result").toJavaList(String.class)));
        // Second scan with no scanType and a single code: the answer is a plain string, not a
        // list.
        scan("scanMode", "multiProcessorMode");
        r = started();
        s = Robolectric.buildActivity(MulitiprocessorActivity.class, r.intent).setup().get();
        remote(s).onCameraFrame(a);
        routeBack(r, s);
        assertEquals("multi-a", cb.last().getString("result"));
    }

    static RemoteView remote(Activity s) {
        // Assumes the activity's layout puts the RemoteView first inside the first child of the
        // content view; any other layout makes the cast fail.
        android.view.ViewGroup root = s.findViewById(android.R.id.content);
        return (RemoteView) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void bitmapModeDecodesPickedPicture() throws Exception {
        grant(Manifest.permission.CAMERA);
        // BitmapMode opens an album pick rather than the camera; pickBack checks for ACTION_PICK.
        scan("scanMode", "BitmapMode", "scanType", Arrays.asList("QR", "EAN-13"));
        // A 400x400 white picture with the code drawn at (100,100), so it sits in the middle.
        pickBack(page, frame(400, 400, qr("album-1", 200), 100, 100));
        assertEquals("album-1", cb.last().getString("result"));
    }

    @Test
    public void base64ModeDecodesPicture() throws Exception {
        grant(Manifest.permission.CAMERA);
        // Base64 mode answers during hwScan itself, so no activity result needs routing.
        scan("scanMode", "Base64", "pictureBase64", "data:image/png;base64," + b64(qr("b64-1", 200)));
        assertEquals("b64-1", cb.last().getString("result"));
    }

    @Test
    public void withoutPermissionAsksThenScansWhenGranted() {
        // No permission granted; showPhotoAlbum makes the module ask for READ_MEDIA_IMAGES as well
        // as CAMERA.
        scan("scanMode", "defaultMode", "scanTypeOptions", json("showPhotoAlbum", true));
        // Robolectric records a permission request as a started intent with this action; reading
        // it consumes it.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, started().intent.getAction());
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), Arrays.asList(asked));
        int code = shadowOf(page).getLastRequestedPermission().requestCode;
        // Denied on both, so nothing further is started.
        page.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(started());
        // Granted first so the module's own permission check passes when the result arrives.
        grant(asked);
        page.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(DefaultScanActivity.class.getName(), started().intent.getComponent().getClassName());
    }

    @Test
    public void showToastShowsCentredText() {
        m.showToast("hello toast");
        assertEquals("hello toast", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void clearCacheDeletesFile() throws Exception {
        // A real file in the page's cache directory, so deletion can be checked on disk.
        File f = File.createTempFile("cache", ".png", page.getCacheDir());
        m.clearCacheWithFilePath(f.getPath(), cb);
        assertTrue(cb.last().getBooleanValue("result"));
        assertFalse(f.exists());
    }

    @Test
    public void clearCacheWithFileUrlAndEmptyPath() throws Exception {
        File f = File.createTempFile("cache", ".png", page.getCacheDir());
        m.clearCacheWithFilePath("file://" + f.getPath(), cb);
        assertTrue(cb.last().getBooleanValue("result"));
        assertFalse(f.exists());
        // An empty path deletes nothing and answers false.
        m.clearCacheWithFilePath("", cb);
        assertFalse(cb.last().getBooleanValue("result"));
    }
}
