/*
 * Runs the HWScan module in its "customizedMode" scan mode and checks the CustomizedActivity it
 * launches. open() wraps the given options as scanOptions, calls hwScan, keeps the
 * intent-for-result in r and builds the activity from it. show() feeds the activity's camera view
 * a full-screen frame holding a QR code. Answers reach cb either when the single-scan page
 * finishes and its result is routed back, or, in continuous mode, while the page stays open.
 */
package com.syvemex.uniplugin_hwscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomizedActivityTest extends Host {
    HWScanModule m;
    IntentForResult r;

    @Before
    public void setUp() {
        m = inst.createModule(new HWScanModule());
        grant(Manifest.permission.CAMERA);
    }

    ActivityController<CustomizedActivity> open(Object... kv) {
        JSONObject o = json(kv);
        // scanMode is forced on every call, so callers pass only the other options.
        o.put("scanMode", "customizedMode");
        m.hwScan(json("scanOptions", o), cb);
        // r keeps the started request so routeBack and later activity builds can use the same
        // intent.
        r = shadowOf(page).getNextStartedActivityForResult();
        return Robolectric.buildActivity(CustomizedActivity.class, r.intent).setup();
    }

    /** Shows the screen a frame with the code inside its scan frame. */
    static void show(CustomizedActivity s, String text) throws Exception {
        DisplayMetrics dm = s.getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        // The camera view is the first child of custom_view.
        RemoteView rv = (RemoteView) ((ViewGroup) s.findViewById(R.id.custom_view)).getChildAt(0);
        // The 200 px code is centred horizontally, with its top at h/2 − 130. For example, a 320
        // px wide screen puts it at x = 60.
        rv.onCameraFrame(frame(w, h, qr(text, 200), (w - 200) / 2, h / 2 - 130));
    }

    @Test
    public void singleResultWithCodeTypeDataAndPhoto() throws Exception {
        File dir = new File(page.getCacheDir(), "shots");
        CustomizedActivity s = open("scanType", java.util.Arrays.asList("QR"),
                "scanResultImage", true, "filePath", dir.getPath(), "scanTypeOptions", json()).get();
        show(s, "custom-1");
        // A single scan finishes the page, and the answer is read only after routeBack.
        assertTrue(s.isFinishing());
        routeBack(r, s);
        JSONObject got = cb.last();
        assertEquals("custom-1", got.getString("result"));
        assertEquals("text", got.getJSONObject("codeTypeData").getString("scanType"));
        assertEquals("QRCODE", got.getJSONObject("codeTypeData").getString("formatValue"));
        File shot = new File(got.getString("pothoPath").substring("file://".length()));
        assertEquals(dir, shot.getParentFile());
        assertTrue(shot.length() > 0);
        Bitmap photo = HWScanUtils.base64ToBitmap(got.getString("photo"));
        assertTrue(got.getString("photo").startsWith("data:image/jpeg;base64,"));
        // The base64 photo must decode back to the same code.
        assertEquals("custom-1", ScanUtil.decodeWithBitmap(s, photo, null)[0].getOriginalValue());
    }

    @Test
    public void continuousResultsAndErrorsComeThroughBroadcasts() throws Exception {
        CustomizedActivity s = open("scanTypeOptions", json("scanContinue", true, "sleep", 1, "showToast", true, "toastTitle", "got it")).get();
        show(s, "c-1");
        idle();
        // In continuous mode the page stays open and the toast shows toastTitle.
        assertFalse(s.isFinishing());
        assertEquals("c-1", cb.last().getString("result"));
        assertEquals("text", cb.last().getJSONObject("codeTypeData").getString("scanType"));
        assertEquals("got it", ShadowToast.getTextOfLatestToast());
        show(s, "c-2");
        idle();
        // "c-2" arrives inside the 1 s sleep, so it adds no answer.
        assertEquals(1, cb.got.size());
        // After the 1 s sleep has passed, the next code is accepted.
        idleFor(1000);
        show(s, "c-3");
        idle();
        assertEquals("c-3", cb.last().getString("result"));
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A new page from the same intent without the camera permission must report errCode 1, an
        // empty result and "扫码失败".
        Robolectric.buildActivity(CustomizedActivity.class, r.intent).setup();
        idle();
        assertEquals("", cb.last().getString("result"));
        assertEquals(1, cb.last().getIntValue("errCode"));
        assertEquals("扫码失败", cb.last().getString("errorMsg"));
    }

    @Test
    public void periodicReminderWhenNothingScannedInCycle() throws Exception {
        // The reminder interval is 1 with continuous scan on, and nothing is ever shown to the
        // camera.
        ActivityController<CustomizedActivity> c = open("openPeriodicReminder", true, "periodicTimeInterval", 1,
                "scanTypeOptions", json("scanContinue", true));
        // Polls for up to 50 × 100 ms of real time, idling the main looper each round, and stops
        // at the first answer.
        for (int i = 0; i < 50 && cb.got.isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        // The page's lifecycle is ended before the answer is checked.
        c.pause().stop().destroy();
        assertEquals("周期内未扫到码", cb.last().getString("errorMsg"));
        // The reminder answers errCode −1 with "周期内未扫到码".
        assertEquals(-1, cb.last().getIntValue("errCode"));
    }
}
