// A small replacement for Huawei's HMS Scan Kit: decoding and encoding done by ZXing, and
// startScan opening the stand-in default scanning screen (DefaultScanActivity).
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public class ScanUtil {
    /** Intent extra holding the HmsScan that the default scanning screen returns. */
    public static final String RESULT = "SCAN_RESULT";
    /** Error code given when the camera can't open for want of the CAMERA permission. */
    public static final int ERROR_NO_CAMERA_PERMISSION = 1;

    /** Codes found in the bitmap (all types when options is null or asks 0); never null. */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        if (bitmap == null) {
            return new HmsScan[0];
        }
        return decode(luminance(bitmap), options == null ? HmsScanBase.ALL_SCAN_TYPE : options.getScanTypes());
    }

    /** An ARGB_8888 bitmap of the code, black on white, at least width x height. */
    public static Bitmap buildBitmap(String content, int type, int width, int height, HmsBuildBitmapOption options)
            throws WriterException {
        BarcodeFormat format = HmsScanBase.toBarcodeFormat(type);
        if (format == null) {
            throw new WriterException("Unsupported scan type: " + type);
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(content)) {
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
        } catch (com.google.zxing.WriterException | IllegalArgumentException e) {
            throw new WriterException("Can't encode as " + format + ": " + e.getMessage(), e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Opens DefaultScanActivity; it returns RESULT_OK with the HmsScan under RESULT. */
    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, DefaultScanActivity.class);
        intent.putExtra(DefaultScanActivity.EXTRA_SCAN_TYPES,
                options == null ? HmsScanBase.ALL_SCAN_TYPE : options.getScanTypes());
        activity.startActivityForResult(intent, requestCode);
    }

    /** The bitmap's pixels as ZXing luminance, translucent pixels laid over white. */
    static RGBLuminanceSource luminance(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            if (a != 0xFF) {
                int white = (0xFF - a) * 0xFF;
                int r = (Color.red(pixels[i]) * a + white) / 0xFF;
                int g = (Color.green(pixels[i]) * a + white) / 0xFF;
                int b = (Color.blue(pixels[i]) * a + white) / 0xFF;
                pixels[i] = Color.rgb(r, g, b);
            }
        }
        return new RGBLuminanceSource(w, h, pixels);
    }

    /** Every code of the scan-type mask found in the source; empty when none. */
    static HmsScan[] decode(LuminanceSource source, int scanTypes) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, HmsScanBase.toBarcodeFormats(scanTypes));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(reader)
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            try {
                results = new Result[]{reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints)};
            } catch (ReaderException e2) {
                results = new Result[0];
            }
        }
        HmsScan[] scans = new HmsScan[results.length];
        for (int i = 0; i < results.length; i++) {
            scans[i] = new HmsScan(results[i].getText(), HmsScanBase.toScanType(results[i].getBarcodeFormat()));
        }
        return scans;
    }
}
