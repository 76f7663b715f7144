/*
 * Drives the Scanner uni-app module and its ScanPageActivity end to end. Setup opens a host page,
 * grants the camera permission and creates the module in the host's instance. scan() then calls
 * onScan and builds the scan page from the intent that call started. Tests feed bitmaps through
 * onCameraFrame, album picks, clicks or the page's JavaScript interface, and read every answer
 * from the Rec callback. Pages opened this way are destroyed before the host in tearDown.
 */
package com.ba.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.maning.mlkitscanner.scan.MNScanManager;
import com.maning.mlkitscanner.scan.ScanPageActivity;

import io.dcloud.feature.uniapp.UniPageActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Records invoke and invokeAndKeepAlive calls in one list, so tests count every answer either
     * way. Each payload is cast to JSONObject.
     */
    static class Rec implements UniJSCallback {
        final List<JSONObject> got = new ArrayList<>();
        public void invoke(Object d) { got.add((JSONObject) d); }
        public void invokeAndKeepAlive(Object d) { got.add((JSONObject) d); }
        /**
         * Null when nothing has been answered yet.
         */
        JSONObject last() { return got.isEmpty() ? null : got.get(got.size() - 1); }
    }

    ActivityController<UniPageActivity> hostCtl;
    UniPageActivity host;
    Scanner scanner;
    Rec rec = new Rec();
    /**
     * Every page built by scan() is kept here so tearDown can destroy it.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        hostCtl = Robolectric.buildActivity(UniPageActivity.class).setup();
        host = hostCtl.get();
        // The permission is granted before any scan, so the page does not answer failed. The
        // permission test denies it again afterwards.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The module is created through the host's instance, which is backed by an activity.
        // onScanWithoutActivityAnswersFailed shows what happens with one that is not.
        scanner = host.getInstance().createModule(new Scanner());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.destroy();
        if (!host.isDestroyed()) hostCtl.destroy();
    }

    ScanPageActivity scan(String json) {
        scanner.onScan(JSON.parseObject(json), rec);
        // The started intent is taken here instead of being launched automatically, so the test
        // builds the page itself from that intent.
        Intent i = shadowOf(host).getNextStartedActivity();
        ActivityController<ScanPageActivity> c = Robolectric.buildActivity(ScanPageActivity.class, i).setup();
        opened.add(c);
        return c.get();
    }

    static Bitmap code(BarcodeFormat f, String text) throws Exception {
        // 240×120 is the requested size, and the matrix can come out larger. The bitmap adds 30
        // white pixels on each side as a quiet zone around the code.
        BitMatrix m = new MultiFormatWriter().encode(text, f, 240, 120);
        Bitmap b = Bitmap.createBitmap(m.getWidth() + 60, m.getHeight() + 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) b.setPixel(x + 30, y + 30, Color.BLACK);
        return b;
    }

    static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static void assertAnswer(JSONObject a, String code, Boolean isImg, String result) {
        // The failure message holds the whole answer JSON.
        assertEquals(a.toJSONString(), code, a.getString("code"));
        // An expected null means the answer has no isImg key.
        assertEquals(isImg, a.getBoolean("isImg"));
        assertEquals(result, a.getString("result"));
    }

    Intent pickAlbum(ScanPageActivity page, Bitmap picture, int n) {
        // The page must already have started an ACTION_PICK for a result.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri u = Uri.parse("content://media/external/images/media/" + n);
        // Each pick registers its PNG under a distinct content URI (…/n), so two picks in one test
        // do not share a stream.
        shadowOf(page.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(png(picture)));
        // Delivering RESULT_OK with that URI makes the page decode the picked picture.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
        return pick;
    }

    @Test
    public void singleScanAnswersSuccessAndClosesPage() throws Exception {
        ScanPageActivity page = scan("{}");
        page.onCameraFrame(code(BarcodeFormat.QR_CODE, "hello"));
        // A single scan must answer exactly once and then finish the page.
        assertEquals(1, rec.got.size());
        assertAnswer(rec.last(), "success", false, "hello");
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAnswersCancle() {
        ScanPageActivity page = scan("{}");
        page.onBackPressed();
        // The answer code is the literal "cancle".
        assertEquals("cancle", rec.last().getString("code"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void noCameraPermissionAnswersFailedWithPerTipMsg() {
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScanPageActivity page = scan("{perTipMsg:'need camera'}");
        assertEquals("failed", rec.last().getString("code"));
        // The perTipMsg option comes back as the failure msg.
        assertEquals("need camera", rec.last().getString("msg"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void continuousCameraResultsComeThroughRxBus() throws Exception {
        ScanPageActivity page = scan("{isContinuous:true,scanTimeSpace:500}");
        page.onCameraFrame(code(BarcodeFormat.QR_CODE, "one"));
        // Idling 600 ms passes the 500 ms scanTimeSpace, so the second frame is accepted. The page
        // stays open because scanning is continuous.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        page.onCameraFrame(code(BarcodeFormat.QR_CODE, "two"));
        assertEquals(2, rec.got.size());
        assertAnswer(rec.got.get(0), "success", false, "one");
        assertAnswer(rec.got.get(1), "success", false, "two");
        assertFalse(page.isFinishing());
    }

    @Test
    public void albumResultsComeThroughRxBusWithIsImg() throws Exception {
        ScanPageActivity page = scan("{isContinuous:true,isToastImgFail:false}");
        // The album page is opened through the static manager before each pick.
        MNScanManager.openAlbumPage();
        pickAlbum(page, code(BarcodeFormat.QR_CODE, "album"), 1);
        assertAnswer(rec.last(), "success", true, "album");
        MNScanManager.openAlbumPage();
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pickAlbum(page, blank, 2);
        // A blank picture has no code, so the answer is "successNull" with isImg true and no
        // result. Exactly two answers must arrive in total.
        assertAnswer(rec.last(), "successNull", true, null);
        assertEquals(2, rec.got.size());
    }

    @Test
    public void optionsReachThePage() {
        ScanPageActivity page = scan("{hintText:'H',lightOffText:'off',lightOnText:'on',isShowPhotoAlbum:false}");
        View decor = page.getWindow().getDecorView();
        // Views are found by tag: "hint", "album" and "light".
        assertEquals("H", ((TextView) decor.findViewWithTag("hint")).getText().toString());
        // With isShowPhotoAlbum false, no album view exists at all.
        assertNull(decor.findViewWithTag("album"));
        TextView light = decor.findViewWithTag("light");
        assertEquals("off", light.getText().toString());
        // One click swaps the light text from lightOffText to lightOnText.
        light.performClick();
        assertEquals("on", light.getText().toString());
    }

    @Test
    public void customShadeViewButtonsDriveThePage() {
        // customResName names the layout drawn over the camera, and customConfig supplies the
        // torch on/off texts.
        ScanPageActivity page = scan("{customResName:'scan_custom_view',customConfig:{lightTvTextOn:'ON',lightTvTextOff:'OFF'}}");
        ImageView icon = page.findViewById(R.id.iv_scan_light);
        TextView text = page.findViewById(R.id.tv_scan_light);
        assertEquals("OFF", text.getText().toString());
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.scan_custom_light_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
        page.findViewById(R.id.btn_scan_light).performClick();
        // Each click on the light button toggles the torch and updates both the text and the icon.
        assertTrue(MNScanManager.isLightOn());
        assertEquals("ON", text.getText().toString());
        assertEquals(R.drawable.scan_custom_light_open, shadowOf(icon.getDrawable()).getCreatedFromResId());
        page.findViewById(R.id.btn_scan_light).performClick();
        assertFalse(MNScanManager.isLightOn());
        assertEquals("OFF", text.getText().toString());
        page.findViewById(R.id.iv_photo).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
        // The custom back button must finish the page and answer "cancle".
        assertEquals("cancle", rec.last().getString("code"));
    }

    @Test
    public void customEventsShowHideAndAnswerOnClick() {
        // customEvents binds views by resource name. show decides visibility, and a click answers
        // with the event's resId and name.
        ScanPageActivity page = scan("{customResName:'scan_custom_view',customEvents:"
                + "[{resId:'iv_photo',name:'pick',show:true},{resId:'btn_scan_light',name:'torch',show:false}]}");
        assertEquals(View.GONE, page.findViewById(R.id.btn_scan_light).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_photo).getVisibility());
        page.findViewById(R.id.iv_photo).performClick();
        // Clicking a view bound to a custom event finishes the page and answers that event.
        assertTrue(page.isFinishing());
        JSONObject a = rec.last();
        assertEquals(true, a.getBoolean("isCustomEvent"));
        assertEquals("iv_photo", a.getString("eventResId"));
        assertEquals("pick", a.getString("eventName"));
    }

    @Test
    public void customWebviewPageTalksThroughAndroidInterface() throws Exception {
        // The custom page is loaded in the WebView and talks back through an interface registered
        // as "Android".
        String url = "file:///android_asset/scan.html";
        ScanPageActivity page = scan("{isContinuous:true,customWebview:'" + url + "'}");
        WebView web = page.findViewById(R.id.custom_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        JsCallBack js = (JsCallBack) shadowOf(web).getJavascriptInterface("Android");
        js.openLight();
        assertTrue(MNScanManager.isLightOn());
        js.closeLight();
        assertFalse(MNScanManager.isLightOn());
        js.sendMsg("hi");
        // A message sent from the page comes back to the callback with isSendMsg true and the text
        // in data.
        assertEquals(true, rec.last().getBoolean("isSendMsg"));
        assertEquals("hi", rec.last().getString("data"));
        js.openAlbum();
        assertEquals(Intent.ACTION_PICK, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        page.onCameraFrame(code(BarcodeFormat.QR_CODE, "a\"b"));
        assertAnswer(rec.last(), "success", false, "a\"b");
        // The result is passed to the page's scanResult as a JSON-escaped string literal, so a
        // quote becomes \".
        assertEquals("scanResult(\"a\\\"b\")", shadowOf(web).getLastEvaluatedJavascript());
        js.closeScan();
        assertTrue(page.isFinishing());
        // Closing from the web page answers "cancle" like the back button.
        assertEquals("cancle", rec.last().getString("code"));
    }

    @Test
    public void barcodeFormatsMapEachNameAndLimitDecoding() throws Exception {
        // Each row gives the option name, the ZXing format and content valid for that format.
        // "IFF" is the name that maps to ITF, and QR is accepted as both "QR code" and "QR Code".
        Object[][] table = {
                {"Aztec", BarcodeFormat.AZTEC, "az"}, {"Codabar", BarcodeFormat.CODABAR, "1234"},
                {"Code 39", BarcodeFormat.CODE_39, "C39"}, {"Code 93", BarcodeFormat.CODE_93, "C93"},
                {"Code 128", BarcodeFormat.CODE_128, "c128"}, {"Data Matrix", BarcodeFormat.DATA_MATRIX, "dm"},
                {"EAN-8", BarcodeFormat.EAN_8, "96385074"}, {"EAN-13", BarcodeFormat.EAN_13, "5901234123457"},
                {"IFF", BarcodeFormat.ITF, "12345678"}, {"PDF417", BarcodeFormat.PDF_417, "pdf"},
                {"UPC-A", BarcodeFormat.UPC_A, "036000291452"}, {"UPC-E", BarcodeFormat.UPC_E, "01234565"},
                {"QR code", BarcodeFormat.QR_CODE, "qr"}, {"QR Code", BarcodeFormat.QR_CODE, "QR"}};
        Bitmap qr = code(BarcodeFormat.QR_CODE, "other"), c128 = code(BarcodeFormat.CODE_128, "other");
        for (Object[] row : table) {
            // A fresh Rec for each row, read by scan(), so every row starts counting from zero.
            rec = new Rec();
            ScanPageActivity page = scan("{isShowBeep:false,barcodeFormats:['" + row[0] + "']}");
            // The page first sees a code of another format (QR, or Code 128 for the QR rows),
            // which must produce no answer.
            page.onCameraFrame(row[1] == BarcodeFormat.QR_CODE ? c128 : qr);
            assertEquals(row[0] + " read another format", 0, rec.got.size());
            page.onCameraFrame(code((BarcodeFormat) row[1], (String) row[2]));
            // Null stands for no answer, and the message names the format that failed.
            assertEquals((String) row[0], row[2], rec.last() == null ? null : rec.last().getString("result"));
        }
    }

    @Test
    public void onCloseClosesPageAndAnswersSuccess() {
        ScanPageActivity page = scan("{}");
        Rec closed = new Rec();
        // onClose must answer its own callback with success and close the open page, which answers
        // the scan callback with "cancle".
        scanner.onClose(closed);
        assertTrue(page.isFinishing());
        assertEquals("cancle", rec.last().getString("code"));
        assertEquals("success", closed.last().getString("code"));
    }

    @Test
    public void onScanWithoutActivityAnswersFailed() {
        // This instance is built from the application, not an activity, so onScan must fail with
        // that message and start nothing.
        Scanner s = new UniSDKInstance(host.getApplication()).createModule(new Scanner());
        s.onScan(new JSONObject(), rec);
        assertEquals("failed", rec.last().getString("code"));
        assertEquals("mUniSDKInstance is null or not activity", rec.last().getString("msg"));
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());
        s.onActivityDestroy();
    }

    @Test
    public void rxBusSubscriptionDisposedOnDestroy() throws Exception {
        // scanTimeSpace 0 lets results through without waiting.
        ScanPageActivity page = scan("{isContinuous:true,scanTimeSpace:0}");
        page.onCameraFrame(code(BarcodeFormat.QR_CODE, "before"));
        assertEquals(1, rec.got.size());
        hostCtl.destroy();
        // Once the host is destroyed, a later frame must not reach the callback.
        page.onCameraFrame(code(BarcodeFormat.QR_CODE, "after"));
        assertEquals(1, rec.got.size());
    }
}
