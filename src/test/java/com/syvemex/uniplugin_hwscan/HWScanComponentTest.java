/*
 * Checks the HWScan component by placing its view in a W×H slot of the host page. The view hosts
 * an HWSanFragment in fl_scan, whose RemoteView receives test frames. Each test sets component
 * options first, then calls show() and feeds frames through see(), which applies the offset noted
 * below. It then reads the fired events from inst.events or the callback. The scan box is 200×200
 * by default and is centred in the component unless clamped.
 */
package com.syvemex.uniplugin_hwscan;

import static org.junit.Assert.*;

import android.Manifest;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.huawei.hms.hmsscankit.RemoteView;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HWScanComponentTest extends Host {
    // HWSanFragment reads the scan box 300 px below the frame it draws
    static final int W = 400, H = 600, OFF = 300;
    HWScan c;
    LinearLayout v;
    HWSanFragment frag;

    @Before
    public void setUp() {
        grant(Manifest.permission.CAMERA);
        // The component is created with nulls besides the instance, and the 200×200 scan size and
        // frame are set before any view exists.
        c = new HWScan(inst, null, null);
        c.setScanSize(json("width", 200, "height", 200));
        c.setShowScanFrame(true);
    }

    void show() {
        v = c.createView();
        // Idling after the view is added lets the fragment attach and lay out before it is looked
        // up.
        page.getRoot().addView(v, new FrameLayout.LayoutParams(W, H));
        idle();
        frag = (HWSanFragment) page.getFragmentManager().findFragmentById(R.id.fl_scan);
    }

    /** The camera sees the code at x,y of the drawn frame's coordinates. */
    void see(String text, int x, int y) throws Exception {
        // The frame is H + OFF tall, and y is shifted by OFF. For example, y = 200 draws the code
        // at 500 in a 900-high frame.
        frag.getRemoteView().onCameraFrame(frame(W, H + OFF, qr(text, 200), x, y + OFF));
    }

    int count(String name) {
        int n = 0;
        // Each entry of inst.events is keyed by event name, so this counts every firing of the
        // given event.
        for (Map.Entry<String, Map<String, Object>> e : inst.events) n += e.getKey().equals(name) ? 1 : 0;
        return n;
    }

    String result() {
        Map<String, Object> d = event("scanResult");
        // Null when no scanResult event was found.
        return d == null ? null : (String) d.get("result");
    }

    @Test
    public void viewHoldsFragmentAndScansInTheFrameFromScanSize() throws Exception {
        show();
        RemoteView rv = frag.getRemoteView();
        assertTrue(isIn(rv, v));
        assertEquals(W, rv.getWidth());
        assertEquals(H, rv.getHeight());
        View area = frag.getView().findViewById(R.id.scan_area);
        assertEquals(200, area.getWidth());
        assertEquals(200, area.getHeight());
        // The box is centred: left is (400 − 200) / 2 = 100 and top is (600 − 200) / 2 = 200.
        assertEquals(100, area.getLeft());
        assertEquals(200, area.getTop());
        // A code at y = 0 lies outside the box and must give no result, while the same code at y =
        // 200 is inside.
        see("outside", 100, 0);
        assertEquals(0, count("scanResult"));
        see("inside", 100, 200);
        assertEquals("inside", result());
    }

    static boolean isIn(View child, View root) {
        // Walks up the parents while each one is a View, so the walk stops at the first non-View
        // parent.
        for (View p = child; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == root) return true;
        }
        return false;
    }

    @Test
    public void scanSizeBiggerThanComponentIsClampedToIt() throws Exception {
        c.setScanSize(json("width", 1000, "height", 900));
        show();
        View area = frag.getView().findViewById(R.id.scan_area);
        // A scan size larger than the component is clamped to it, so 1000×900 becomes 400×600 at
        // the top.
        assertEquals(W, area.getWidth());
        assertEquals(H, area.getHeight());
        assertEquals(0, area.getTop());
        see("corner", 0, 0);
        assertEquals("corner", result());
    }

    @Test
    public void resultGoesToEventsAndCallbackWithImage() throws Exception {
        File dir = new File(page.getCacheDir(), "hw");
        c.setScanResultImage(true);
        c.setFilePath(dir.getPath());
        show();
        // The callback is registered after the view is shown, and the scan below must reach both
        // it and the events.
        c.listeneScanResult(cb);
        see("comp-1", 100, 200);
        String path = cb.last().getString("path");
        assertEquals("comp-1", cb.last().getString("code"));
        // The saved image path appears as the callback's path and as data.imgUrl, inside the
        // requested folder.
        assertEquals(path, cb.last().getJSONObject("data").getString("imgUrl"));
        assertEquals("text", cb.last().getJSONObject("data").getString("scanType"));
        assertEquals(dir, new File(path).getParentFile());
        assertTrue(new File(path).length() > 0);
        // Both scanResult and scanResultHandle must carry the same result, path and data.
        for (String name : new String[]{"scanResult", "scanResultHandle"}) {
            Map<String, Object> d = event(name);
            assertEquals("comp-1", d.get("result"));
            assertEquals(path, d.get("path"));
            assertEquals(cb.last().getJSONObject("data"), d.get("data"));
        }
    }

    @Test
    public void switchLightFiresLightType() {
        show();
        c.switchLight();
        // Each switchLight call flips the torch and fires lightType with the new state.
        assertEquals(true, event("lightType").get("lightType"));
        c.switchLight();
        assertEquals(false, event("lightType").get("lightType"));
    }

    @Test
    public void darkFrameFiresLightVisible() {
        show();
        frag.getRemoteView().onCameraFrame(frame(W, H, Color.BLACK));
        // A black frame must report lightVisible true, and a white one false.
        assertEquals(true, event("lightVisible").get("result"));
        frag.getRemoteView().onCameraFrame(frame(W, H, Color.WHITE));
        assertEquals(false, event("lightVisible").get("result"));
    }

    @Test
    public void pictureScanDecodesAlbumImageThroughComponent() throws Exception {
        show();
        c.pictureScan();
        // A 300×300 picture with the code at (50, 50) is returned from the album pick and decoded
        // through the component.
        pickBack(page, frame(300, 300, qr("picked", 200), 50, 50));
        assertEquals("picked", result());
    }

    @Test
    public void pauseScanStopsAndResumeScanRestartsScanning() throws Exception {
        show();
        c.pauseScan();
        see("p-1", 100, 200);
        // While paused, a code inside the box gives no result, and after resumeScan the next one
        // does.
        assertEquals(0, count("scanResult"));
        c.resumeScan();
        see("p-2", 100, 200);
        assertEquals("p-2", result());
    }

    @Test
    public void continuousScanningResumesAfterSleepTime() throws Exception {
        c.setSleepTime(1);
        show();
        see("s-1", 100, 200);
        see("s-2", 100, 200);
        // With a 1 s sleep, a second code right after the first is ignored, and one seen after
        // 1000 ms is accepted.
        assertEquals(1, count("scanResult"));
        idleFor(1000);
        see("s-3", 100, 200);
        assertEquals("s-3", result());
    }

    @Test
    public void continueFalseSetBeforeTheViewScansOnce() throws Exception {
        // With continue off before the view is made, only one result arrives, even after the sleep
        // time passes.
        c.setContinue(false);
        c.setSleepTime(1);
        show();
        see("o-1", 100, 200);
        idleFor(1000);
        see("o-2", 100, 200);
        assertEquals(1, count("scanResult"));
    }

    @Test
    public void fragmentCanBeRecreatedBySystem() {
        // Instantiation by class name succeeds only through a public no-argument constructor.
        assertTrue(android.app.Fragment.instantiate(page, HWSanFragment.class.getName()) instanceof HWSanFragment);
    }

    @Test
    public void releaseAssetsStopsTheCamera() throws Exception {
        show();
        RemoteView rv = frag.getRemoteView();
        c.releaseAssets();
        // After release the fragment no longer holds a camera view.
        assertNull(frag.getRemoteView());
        // A frame sent to the released view must give no result, and pauseScan must still run
        // after release.
        rv.onCameraFrame(frame(W, H + OFF, qr("gone", 200), 100, 200 + OFF));
        c.pauseScan();
        assertEquals(0, count("scanResult"));
    }
}
