/*
 * Checks WaterMaker.waterMarkBitmap and CompressUtils on synthetic pictures written to the cache
 * directory. Each watermark test builds a dark or noisy picture, runs the marker through mark(),
 * and decodes the JPEG it writes. It then finds the drawn text or icon by colour thresholds and
 * compares where it landed with the requested alignment. Other tests cover tiling, size limits
 * under a quality value, a missing input file, and the size rules of the compression helpers.
 */
package com.android.unipluginpicturewater;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class WaterMakerTest {
    /**
     * Every dark picture is W×H, and box() and assertCorner() scan and split against these same
     * numbers, so the watermark output must keep the input size.
     */
    static final int W = 400, H = 300;
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * An instance field that mark() passes on each call, so a test can change it between two
     * marks.
     */
    String tileText = "TILE";

    File write(Bitmap b, String name) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the input pixels the marker reads are exactly the colours set
            // here.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    File dark(String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Each channel is 0x20 (32), below the 160 text threshold in box() and the 60 threshold in
        // the tile test, so only drawn marks get counted.
        b.eraseColor(0xFF202020);
        return write(b, name);
    }

    static Bitmap noise(int n) {
        int[] px = new int[n * n];
        // The fixed seed gives the same pixels on every run. Random pixels compress poorly, so the
        // file is large enough to trigger size limits.
        Random r = new Random(7);
        // ORing with 0xFF000000 forces full alpha, so every pixel is opaque.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | r.nextInt();
        return Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888);
    }

    static List<JSONObject> lines(String icon, String... texts) {
        List<JSONObject> l = new ArrayList<>();
        for (String t : texts) l.add(new JSONObject().fluentPut("text", t).fluentPut("icon", icon));
        return l;
    }

    WaterMaker mark(String decorate, String picture, boolean b64, List<JSONObject> waters, boolean tile, int align, float quality) {
        WaterMaker wm = new WaterMaker(ctx);
        // The decorate value is wrapped as {"decorate": value}. The arguments then follow this
        // order: picture, base64 flag, lines, tile flag, align, tile text, quality.
        wm.waterMarkBitmap(new JSONObject().fluentPut("decorate", decorate), picture, b64, waters, tile, align, tileText, quality);
        return wm;
    }

    static BitmapFactory.Options bounds(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is read, which fills outWidth, outHeight and outMimeType without
        // decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o;
    }

    /** Box of the white text pixels (or of the red icon pixels). */
    static Rect box(Bitmap b, boolean red) {
        Rect r = null;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int p = b.getPixel(x, y);
                // Red mode keeps red > 180 with green < 90, such as pure red (255, 0). Text mode
                // keeps pixels with both red and green above 160, so the dark background and a red
                // icon (green 0) stay out of the text box.
                if (red ? Color.red(p) > 180 && Color.green(p) < 90 : Color.red(p) > 160 && Color.green(p) > 160) {
                    if (r == null) r = new Rect(x, y, x + 1, y + 1);
                    else r.union(x, y);
                }
            }
        // Null when no pixel matched.
        return r;
    }

    static Bitmap out(WaterMaker wm) {
        // The output must be JPEG even though every input here is PNG.
        assertEquals("image/jpeg", bounds(wm.getFile()).outMimeType);
        return BitmapFactory.decodeFile(wm.getPath());
    }

    static void assertCorner(String what, Rect r, int align) {
        assertNotNull(what, r);
        // Align is decoded as: even means left, below 2 means top. So 0 is top-left, 1 top-right,
        // 2 bottom-left and 3 bottom-right; for example, 3 gives 3 % 2 = 1 (right) and 3 < 2 false
        // (bottom).
        boolean left = align % 2 == 0, top = align < 2;
        // The whole box must fit in that half, e.g. right ≤ 200 for a left corner on a 400-wide
        // picture.
        assertTrue(what + r, left ? r.right <= W / 2 : r.left >= W / 2);
        assertTrue(what + r, top ? r.bottom <= H / 2 : r.top >= H / 2);
    }

    @Test
    public void watermarksPicturePathIntoCompressedJpeg() throws Exception {
        String pic = dark("p.png").getPath();
        WaterMaker wm = mark("point", pic, false, lines(null, "First"), false, 0, 1);
        File f = wm.getFile();
        assertEquals(f.getPath(), wm.getPath());
        byte[] bytes = Files.readAllBytes(f.toPath());
        // The reported size is whole kilobytes from integer division of the byte length by 1024.
        assertEquals(f.length() / 1024, wm.getFileSize());
        // The base64 string must decode to exactly the bytes on disk.
        assertArrayEquals(bytes, Base64.decode(wm.getBase64String(), Base64.DEFAULT));
        Bitmap b = out(wm);
        assertEquals(W, b.getWidth());
        assertEquals(H, b.getHeight());
        assertCorner("text ", box(b, false), 0);
        // The same line is marked again without decoration, so the only difference is the "point"
        // bullet, which must add at least 5 px of width.
        Rect plain = box(out(mark("none", pic, false, lines(null, "First"), false, 0, 1)), false);
        assertTrue("bullet widens the line " + plain, box(b, false).width() >= plain.width() + 5);
    }

    @Test
    public void watermarksBase64PictureWithOrWithoutDataUrl() throws Exception {
        String b64 = Base64.encodeToString(Files.readAllBytes(dark("b.png").toPath()), Base64.NO_WRAP);
        // Both the data-URL form and the bare base64 form must be accepted.
        for (String pic : new String[]{"data:image/png;base64," + b64, b64}) {
            WaterMaker wm = mark("point", pic, true, lines(null, "Base"), false, 3, 1);
            assertCorner("text ", box(out(wm), false), 3);
        }
    }

    @Test
    public void alignmentsPlaceTextAndIconInTheirCorner() throws Exception {
        String pic = dark("a.png").getPath();
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        String icon = write(red, "i.png").getPath();
        for (int align = 0; align < 4; align++) {
            Rect two = box(out(mark("point", pic, false, lines(null, "Text", "Two"), false, align, 1)), false);
            assertCorner("text " + align, two, align);
            // Two stacked lines must span more than 20 px of height.
            assertTrue("lines stack " + align + two, two.height() > 20);
            Bitmap b = out(mark("icon", pic, false, lines(icon, "Text"), false, align, 1));
            Rect t = box(b, false), i = box(b, true);
            assertCorner("icon text " + align, t, align);
            assertCorner("icon " + align, i, align);
            // The icon must sit entirely left of the text and overlap it vertically.
            assertTrue("icon left of text " + align, i.right <= t.left && i.top <= t.bottom && t.top <= i.bottom);
        }
    }

    @Test
    public void tilesRotatedTextOverThePicture() throws Exception {
        String pic = dark("t.png").getPath();
        // An empty line list with tiling on leaves the tiled text as the only drawing.
        Bitmap b = out(mark("none", pic, false, new ArrayList<>(), true, 0, 1));
        int[] q = new int[4];
        int rows = 0;
        for (int y = 0; y < H; y++) {
            boolean lit = false;
            for (int x = 0; x < W; x++)
                if (Color.red(b.getPixel(x, y)) > 60) {
                    // Quadrant index: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. For
                    // example, x = 300, y = 100 gives 0 + 1 = 1.
                    q[(y < H / 2 ? 0 : 2) + (x < W / 2 ? 0 : 1)]++;
                    lit = true;
                }
            if (lit) rows++;
        }
        for (int n : q) assertTrue(n > 50);
        // More than 200 of the 300 rows must hold lit pixels.
        assertTrue("rotated lines cross most rows: " + rows, rows > H * 2 / 3);
        tileText = "I";
        Bitmap thin = out(mark("none", pic, false, new ArrayList<>(), true, 0, 1));
        int ink = 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) if (Color.red(thin.getPixel(x, y)) > 60) ink++;
        // A single "I" must light less than half as many pixels as "TILE", which shows the tile
        // text argument is what gets drawn.
        assertTrue("tile draws the given text: " + ink, ink * 2 < q[0] + q[1] + q[2] + q[3]);
    }

    @Test
    public void qualityLimitsWatermarkSize() throws Exception {
        // Quality 0.05 is checked as a limit of 0.05 MB (52,428.8 bytes). The 600 px noise picture
        // can only meet it if it is also scaled down, which the next lines check.
        WaterMaker wm = mark("none", write(noise(600), "n.png").getPath(), false, lines(null, "Q"), false, 0, 0.05f);
        assertTrue(wm.getFileSize() + " KB", wm.getFile().length() < 0.05f * 1024 * 1024);
        assertTrue(bounds(wm.getFile()).outWidth < 600);
    }

    @Test
    public void unreadablePictureWritesNothing() throws Exception {
        WaterMaker bad = mark("point", new File(ctx.getCacheDir(), "missing.png").getPath(), false, lines(null, "x"), false, 0, 1);
        // A picture that cannot be read must leave both the file and the base64 string null.
        assertNull(bad.getFile());
        assertNull(bad.getBase64String());
    }

    @Test
    public void compressFileKeepsSmallAndShrinksLarge() throws Exception {
        File small = dark("s.png");
        // A file already under the limit is returned as the very same object.
        assertSame(small, CompressUtils.compressImage(small, 100));
        File large = write(noise(600), "l.png");
        // The expected scale is whole hundreds of KB, and the output width is 600 / scale. For
        // example, 1100 KB gives scale 11 and width 600 / 11 = 54.
        int scale = (int) (large.length() / 1024 / 100);
        File c = CompressUtils.compressImage(large, 100);
        assertTrue(c.length() < 100 * 1024);
        assertEquals("image/jpeg", bounds(c).outMimeType);
        assertEquals(600 / scale, bounds(c).outWidth);
    }

    @Test
    public void compressBitmapNoPostfixWritesJpegUnderLimit() {
        File c = CompressUtils.compressImageNoPostfix(noise(300), 30);
        // The output name must have no extension, yet it must still hold JPEG data.
        assertFalse(c.getName().contains("."));
        assertTrue(c.length() < 30 * 1024);
        assertEquals("image/jpeg", bounds(c).outMimeType);
    }

    @Test
    public void compressFileReencodesAsPng() throws Exception {
        // The one-argument overload must re-encode as PNG and keep the W×H size.
        File c = CompressUtils.compressImage(dark("r.png"));
        BitmapFactory.Options o = bounds(c);
        assertEquals("image/png", o.outMimeType);
        assertEquals(W, o.outWidth);
        assertEquals(H, o.outHeight);
    }
}
