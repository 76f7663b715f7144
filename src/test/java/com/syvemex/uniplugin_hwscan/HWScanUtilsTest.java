/*
 * Checks HWScanUtils' conversions and FileUtils' parsing without starting a page: scan-type names
 * to bit flags, Base64 text to bitmaps, and scan text to the JSON the plug-in returns. The parse
 * tests build HmsScan objects straight from text and a type number, so no decoding runs. Expected
 * fields are addressed with JSONPath, so nested objects and array items fit in one string.
 */
package com.syvemex.uniplugin_hwscan;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HWScanUtilsTest {
    /** Names in the order of the scan-type bits 1 << i. */
    static final String[] NAMES = {"QR", "Aztec", "DataMatrix", "PDF417", "Code39", "Code93", "Code128",
            "EAN-13", "EAN-8", "ITF14", "UPC-A", "UPC-E", "Codabar"};
    /**
     * Same order as NAMES: the name scanTypeFormat gives for the type 1 << i.
     */
    static final String[] FORMATS = {"QRCODE", "AZTEC", "DATAMATRIX", "PDF417", "CODE39", "CODE93", "CODE128",
            "EAN13", "EAN8", "ITF14", "UPCCODE_A", "UPCCODE_E", "CODABAR"};

    @Test
    public void scanTypeNamesMapToScanTypes() {
        int all = 0;
        for (int i = 0; i < NAMES.length; i++) {
            // Each name maps to its own bit; "EAN-13" at index 7 gives 128.
            assertEquals(NAMES[i], 1 << i, HWScanUtils.searchCodeTypeWithStr(NAMES[i]));
            // The unknown "QRCode" is dropped, so two names give a one-element array.
            assertArrayEquals(NAMES[i], new int[]{1 << i}, HWScanUtils.scanTypeConversion(new JSONArray(Arrays.asList(NAMES[i], "QRCode"))));
            // With all 13 names, the OR of the elements must cover 13 bits: (1 << 13) - 1 = 8191.
            all |= HWScanUtils.scanTypeConversion(new JSONArray(Arrays.asList((Object[]) NAMES)))[i];
        }
        assertEquals((1 << NAMES.length) - 1, all);
        assertEquals(-500, HWScanUtils.searchCodeTypeWithStr("QRCode"));
        assertEquals(0, HWScanUtils.scanTypeConversion(new JSONArray()).length);
    }

    @Test
    public void base64ToBitmapWithAndWithoutDataUrlPrefix() throws Exception {
        String raw = Host.b64(Host.qr("b", 120));
        // The same PNG is accepted bare and after either prefix, so the declared image type is not
        // checked.
        for (String s : new String[]{raw, "data:image/png;base64," + raw, "data:image/jpeg;base64," + raw}) {
            assertEquals(120, HWScanUtils.base64ToBitmap(s).getWidth());
        }
        // This data URL gives null rather than an exception, so callers must handle a null bitmap.
        assertNull(HWScanUtils.base64ToBitmap("data:image/png;base64,bm90IGFuIGltYWdl"));
    }

    /** Checks parseResult of the text: its scanType, then JSONPath/value pairs. */
    static void parsed(String text, int type, String scanType, Object... kv) {
        // The type number is the HmsScan scan type: 1 is QR, 8 is PDF417 and 128 is EAN-13,
        // following the 1 << i order in NAMES.
        JSONObject r = FileUtils.parseResult(new HmsScan(text, type));
        assertEquals(text, scanType, r.getString("scanType"));
        for (int i = 0; i < kv.length; i += 2) {
            // Pairs are a JSONPath under $ and its expected value; the boxed types must match too,
            // so 2 is compared as an Integer and 30.5 as a Double.
            assertEquals(text + " " + kv[i], kv[i + 1], JSONPath.eval(r, "$." + kv[i]));
        }
    }

    @Test
    public void parseResultReadsFieldForms() {
        // The WPA security type is expected as cipherMode 2.
        parsed("WIFI:S:home;T:WPA;P:pw123;;", 1, "wifi", "ssidNumber", "home", "password", "pw123", "cipherMode", 2);
        parsed("SMSTO:10086:hello", 1, "sms", "destPhoneNumber", "10086", "msgContent", "hello");
        parsed("http://example.com/a", 1, "url", "LinkValue", "http://example.com/a");
        parsed("MATMSG:TO:a@b.com;SUB:Hi;BODY:Text;;", 1, "email", "addressInfo", "a@b.com", "SubjectInfo", "Hi", "BodyInfo", "Text");
        parsed("tel:12345", 1, "tel_phone", "TelPhoneNumber", "12345");
        parsed("geo:30.5,114.25", 1, "location", "Latitude", 30.5, "Longitude", 114.25);
    }

    @Test
    public void parseResultReadsStructuredForms() {
        // N:Li,Lei splits at the comma into family and given name; phones, emails and addresses
        // become arrays.
        parsed("MECARD:N:Li,Lei;TEL:123456;EMAIL:l@x.cn;ADR:1 Road;;", 1, "contact_detail", "peopleName.FamilyName", "Li",
                "peopleName.GivenName", "Lei", "TelPhoneNumbers[0].TelPhoneNumber", "123456",
                "EmailContents[0].AddressInfo", "l@x.cn", "AddressesInfos[0].AddressDetails[0]", "1 Road");
        // DTSTART 20240102T030405Z must give Year 2024 and Hours 3; DTEND 20240103T040506Z gives
        // Day 3 and Seconds 6.
        parsed("BEGIN:VEVENT\r\nSUMMARY:Meet\r\nLOCATION:Room 1\r\nDTSTART:20240102T030405Z\r\nDTEND:20240103T040506Z\r\nEND:VEVENT",
                1, "event_info", "Theme", "Meet", "PlaceInfo", "Room 1", "startTime.Year", 2024, "startTime.Hours", 3,
                "closeTime.Day", 3, "closeTime.Seconds", 6);
        // PDF417 (type 8) licence text in the AAMVA layout: the element IDs DAQ, DCS, DAC and DBB
        // carry the four fields checked.
        parsed("@\n\u001e\rANSI 636014040002DL00410278ZC03190024DLDAQD1234567\nDCSSMITH\nDACJOHN\nDBB19800102\n",
                8, "driver", "CertificateNumber", "D1234567", "FamilyName", "SMITH", "GivenName", "JOHN", "DateOfBirth", "19800102");
    }

    @Test
    public void parseResultReadsCodeValueForms() {
        // Two EAN-13 numbers (type 128): the one beginning 978 is expected as isbn, the one
        // beginning 690 as article.
        parsed("9787115275790", 128, "isbn", "message", "9787115275790", "formatValue", "EAN13");
        parsed("6901234567892", 128, "article", "message", "6901234567892");
        // Text matching no other form falls back to text, with the format name of its type.
        parsed("just text", 1, "text", "message", "just text", "formatValue", "QRCODE");
    }

    @Test
    public void scanTypeFormatNamesEachType() {
        for (int i = 0; i < FORMATS.length; i++) {
            // Each single bit 1 << i names FORMATS[i].
            assertEquals(FORMATS[i], FileUtils.scanTypeFormat(new HmsScan("x", 1 << i)));
        }
        // Type 0 gives "ALL", but a combination such as 3 (QR and Aztec) gives an empty string.
        assertEquals("ALL", FileUtils.scanTypeFormat(new HmsScan("x", 0)));
        assertEquals("", FileUtils.scanTypeFormat(new HmsScan("x", 3)));
    }
}
