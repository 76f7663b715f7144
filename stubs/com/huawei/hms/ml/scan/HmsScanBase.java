// A small replacement for Huawei's HMS Scan Kit: the scan-type and content-form constants,
// and the one place that maps scan types to ZXing barcode formats and back.
package com.huawei.hms.ml.scan;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class HmsScanBase {
    // Scan types: bit flags, so several can be OR-ed into one mask; 0 means every type.
    public static final int ALL_SCAN_TYPE = 0;
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int AZTEC_SCAN_TYPE = 1 << 1;
    public static final int DATAMATRIX_SCAN_TYPE = 1 << 2;
    public static final int PDF417_SCAN_TYPE = 1 << 3;
    public static final int CODE39_SCAN_TYPE = 1 << 4;
    public static final int CODE93_SCAN_TYPE = 1 << 5;
    public static final int CODE128_SCAN_TYPE = 1 << 6;
    public static final int EAN13_SCAN_TYPE = 1 << 7;
    public static final int EAN8_SCAN_TYPE = 1 << 8;
    public static final int ITF14_SCAN_TYPE = 1 << 9;
    public static final int UPCCODE_A_SCAN_TYPE = 1 << 10;
    public static final int UPCCODE_E_SCAN_TYPE = 1 << 11;
    public static final int CODABAR_SCAN_TYPE = 1 << 12;

    // Content forms: what the decoded text holds.
    public static final int PURE_TEXT_FORM = 1;
    public static final int SMS_FORM = 2;
    public static final int WIFI_CONNECT_INFO_FORM = 3;
    public static final int EMAIL_CONTENT_FORM = 4;
    public static final int URL_FORM = 5;
    public static final int TEL_PHONE_NUMBER_FORM = 6;
    public static final int LOCATION_COORDINATE_FORM = 7;
    public static final int DRIVER_INFO_FORM = 8;
    public static final int CONTACT_DETAIL_FORM = 9;
    public static final int EVENT_INFO_FORM = 10;
    public static final int ISBN_NUMBER_FORM = 11;
    public static final int ARTICLE_NUMBER_FORM = 12;

    private static final int[] TYPES = {
            QRCODE_SCAN_TYPE, AZTEC_SCAN_TYPE, DATAMATRIX_SCAN_TYPE, PDF417_SCAN_TYPE,
            CODE39_SCAN_TYPE, CODE93_SCAN_TYPE, CODE128_SCAN_TYPE, EAN13_SCAN_TYPE, EAN8_SCAN_TYPE,
            ITF14_SCAN_TYPE, UPCCODE_A_SCAN_TYPE, UPCCODE_E_SCAN_TYPE, CODABAR_SCAN_TYPE};
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417,
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.CODABAR};

    /** The ZXing format of one scan type, or null when the value is not a single known type. */
    public static BarcodeFormat toBarcodeFormat(int scanType) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == scanType) {
                return FORMATS[i];
            }
        }
        return null;
    }

    /** The scan type of a ZXing format, or ALL_SCAN_TYPE when it has none. */
    public static int toScanType(BarcodeFormat format) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] == format) {
                return TYPES[i];
            }
        }
        return ALL_SCAN_TYPE;
    }

    /** ZXing formats of a mask of scan types; every format when the mask names none. */
    public static List<BarcodeFormat> toBarcodeFormats(int mask) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) {
            if ((mask & TYPES[i]) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        return formats.isEmpty() ? Arrays.asList(FORMATS) : formats;
    }

    /** OR of the given scan types; ALL_SCAN_TYPE if any of them is ALL_SCAN_TYPE. */
    public static int maskOf(int type, int... moreTypes) {
        if (type == ALL_SCAN_TYPE) {
            return ALL_SCAN_TYPE;
        }
        int mask = type;
        if (moreTypes != null) {
            for (int t : moreTypes) {
                if (t == ALL_SCAN_TYPE) {
                    return ALL_SCAN_TYPE;
                }
                mask |= t;
            }
        }
        return mask;
    }
}
