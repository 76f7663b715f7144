/*
 * Saves bitmaps as JPEG files, reads image files or bitmaps into Base64 text, and turns an HmsScan
 * result into a fastjson JSONObject. The file helpers follow one sequence: make the directory with
 * mkdirs if it is missing, delete any file already at the target name, create the file anew, then
 * write to it. parseResult first calls scanTypeFormat to fill "formatValue". It then picks one
 * branch by getScanTypeForm, which adds a "scanType" tag and the fields for that form. There are
 * no fields, so the static methods share no state and need no call order.
 */
package com.syvemex.uniplugin_hwscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Only static helpers and no instance state, so callers use the class directly and calls are
 * independent of each other.
 */
public class FileUtils {

    /**
     * Obtain a file for saving a picture
     *
     * @param context
     * @return File
     */
    public static File getSaveFile(Context context) {
        // Every call returns the same path in the app's internal files directory, and the file
        // itself is not created here, so whatever writes to it replaces earlier content.
        return new File(context.getFilesDir(), "pic.jpg");
    }

    /**
     * Obtain a new empty file in the given directory, replacing any existing one
     *
     * @param context
     * @param dirFilePath
     * @param fileName
     * @return File
     */
    public static File getSaveFileString(Context context, String dirFilePath, String fileName) {
        // The directory is made, with any missing parents, before the file; if that fails,
        // createNewFile below throws and the method returns null.
        File filesDir = new File(dirFilePath);
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        //file path
        File file = new File(filesDir, fileName);
        // Deleting first makes createNewFile produce a fresh empty file; without it createNewFile
        // would return false and the old content would remain.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            // Callers get null when the file can't be created, so the result must be checked
            // before use.
            return null;
        }
        return file;
    }

    /**
     * Converts an image to a string in base64 format
     *
     * @param url
     * @return
     */
    public static String imageToBase64(String url) {
        // A null or empty path returns null at once, before any stream is opened.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        FileInputStream is = null;
        byte[] data = null;
        String result = null;
        // The whole file is read into one array sized by available(), then encoded with
        // Base64.DEFAULT, which inserts a line break every 76 output characters and ends with one.
        try {
            is = new FileInputStream(url);

            //A new data[] is created to store the byte data of the image
            data = new byte[is.available()];
            //Read bytes
            is.read(data);
            //Converts a string in base64 format
            result = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            // Any failure, such as a missing file, is only printed, so the method returns null
            // instead of throwing.
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not reading succeeded; is stays null when the open
            // itself failed, hence the check.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Bitmap to base64 format
     *
     * @param bitmap
     * @return
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // PNG is lossless, so the quality value 100 has no effect on the bytes; a null bitmap
        // throws a NullPointerException here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // DEFAULT flags add line breaks to the output, the same as in imageToBase64.
        String str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return str;
    }

    /**
     * Gets the path of the image，The current file is created by the current time system as the file name
     *
     * @param bitmap
     * @param path   Storage directory
     * @return
     */
    public static String getPicturePathSec(Bitmap bitmap, String path) {

        // The name is the current epoch milliseconds plus ".jpg", so a value of 1234 gives
        // "1234.jpg"; two calls in the same millisecond share one name.
        String saveFileName = System.currentTimeMillis() + ".jpg";
        File filesDir = new File(path);
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        //file path
        File filePic = new File(filesDir, saveFileName);
        // On such a name clash the earlier picture is deleted and replaced by this one.
        if (filePic.exists()) {
            filePic.delete();
        }
        try {
            // A failure here is only logged; the FileOutputStream below still tries to create the
            // file and returns "" if it can't.
            filePic.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fos = null;
        try {
            // The JPEG is compressed straight into the file stream at quality 100 without an
            // in-memory copy.
            fos = new FileOutputStream(filePic.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Failure is signalled with an empty string, not null as in getSaveFileString, so
            // callers test for "".
            return "";
        } finally {
            // This close also runs on success after the explicit close above; a second close of a
            // FileOutputStream has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The path is built from the given directory string and the generated name, so it is
        // relative if the directory argument was.
        return filePic.getPath();
    }

    /**
     * Gets the path of the image，The current file is created by the current time system as the file name
     *
     * @param bitmap
     * @param path   Storage directory
     * @return
     */
    public static String getPicturePath(Bitmap bitmap, String path) {

        // Same naming, directory and replace steps as getPicturePathSec; only the writing differs.
        String saveFileName = System.currentTimeMillis() + ".jpg";
        File filesDir = new File(path);
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        //file path
        File filePic = new File(filesDir, saveFileName);
        if (filePic.exists()) {
            filePic.delete();
        }
        try {
            filePic.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The whole JPEG is first compressed into memory, then written to the file in a single
        // write call.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePic);
            fos.flush();
            fos.write(bos.toByteArray());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from opening or writing returns "", matching getPicturePathSec.
            return "";
        }
        return filePic.getPath();
    }


    /**
     * Parsing the recognition result
     *
     * @return
     */
    public static JSONObject parseResult(HmsScan hmsScan) {
        // "formatValue" is set for every scan, so it is present even when no form branch below
        // matches.
        JSONObject result = new JSONObject();
        result.put("formatValue", scanTypeFormat(hmsScan));
        // Exactly one branch runs, chosen by getScanTypeForm; a form not listed leaves the result
        // holding only "formatValue". Key spelling and case differ between branches ("msgContent"
        // vs "AddressType"), so consumers must use the exact strings.
        if (hmsScan.getScanTypeForm() == HmsScan.SMS_FORM) {
            result.put("scanType", "sms");

            HmsScan.SmsContent smsContent = hmsScan.getSmsContent();
            // 短信内容
            result.put("msgContent", smsContent.getMsgContent());
            // 收件人
            result.put("destPhoneNumber", smsContent.getDestPhoneNumber());
        } else if (hmsScan.getScanTypeForm() == HmsScan.WIFI_CONNECT_INFO_FORM) {
            result.put("scanType", "wifi");

            // The WiFi branch copies the network password into the result as plain text.
            HmsScan.WiFiConnectionInfo wiFiConnectionInfo = hmsScan.getWiFiConnectionInfo();
            // wifi的SSID号
            result.put("ssidNumber", wiFiConnectionInfo.getSsidNumber());
            // wifi 加密方式
            result.put("cipherMode", wiFiConnectionInfo.getCipherMode());
            // wifi 密码
            result.put("password", wiFiConnectionInfo.getPassword());
        } else if (hmsScan.getScanTypeForm() == HmsScan.EMAIL_CONTENT_FORM) {
            result.put("scanType", "email");

            HmsScan.EmailContent emailContent = hmsScan.getEmailContent();
            // 邮件收件人地址
            result.put("addressInfo", emailContent.getAddressInfo());
            // 地址类型
            result.put("AddressType", emailContent.getAddressType());
            // 邮件正文
            result.put("BodyInfo", emailContent.getBodyInfo());
            // 邮件主题
            result.put("SubjectInfo", emailContent.getSubjectInfo());
        } else if (hmsScan.getScanTypeForm() == HmsScan.URL_FORM) {
            result.put("scanType", "url");

            // "Theme" is also the key the event branch uses, so consumers must read "scanType" to
            // tell the two apart.
            HmsScan.LinkUrl linkUrl = hmsScan.getLinkUrl();
            // Url链接
            result.put("LinkValue", linkUrl.getLinkValue());
            // 链接内容摘要
            result.put("Theme", linkUrl.getTheme());
        } else if (hmsScan.getScanTypeForm() == HmsScan.TEL_PHONE_NUMBER_FORM) {
            result.put("scanType", "tel_phone");

            HmsScan.TelPhoneNumber telPhoneNumber = hmsScan.getTelPhoneNumber();
            // 电话号码
            result.put("TelPhoneNumber", telPhoneNumber.getTelPhoneNumber());
            // 号码类型
            result.put("UseType", telPhoneNumber.getUseType());
        } else if (hmsScan.getScanTypeForm() == HmsScan.LOCATION_COORDINATE_FORM) {
            result.put("scanType", "location");

            // Latitude and longitude are stored as returned by the SDK, as separate top-level
            // keys.
            HmsScan.LocationCoordinate locationCoordinate = hmsScan.getLocationCoordinate();
            // 定位纬度
            result.put("Latitude", locationCoordinate.getLatitude());
            // 定位经度
            result.put("Longitude", locationCoordinate.getLongitude());
        } else if (hmsScan.getScanTypeForm() == HmsScan.DRIVER_INFO_FORM) {
            result.put("scanType", "driver");

            // Each driver field is copied under a capitalised key with the same name as its
            // getter.
            HmsScan.DriverInfo driverInfo = hmsScan.getDriverInfo();
            // 街道信息。
            result.put("Avenue", driverInfo.getAvenue());
            // 代表证件号。
            result.put("CertificateNumber", driverInfo.getCertificateNumber());
            //  证件类型，不同类型代表不同的证件或驾照级别等。
            result.put("CertificateType", driverInfo.getCertificateType());
            // 证件发证人城市名称。
            result.put("City", driverInfo.getCity());
            // 证件持有者出生日期。
            result.put("DateOfBirth", driverInfo.getDateOfBirth());
            // 证件发证国家名称。
            result.put("CountryOfIssue", driverInfo.getCountryOfIssue());
            // 	证件失效年份，包含汉字。
            result.put("DateOfExpire", driverInfo.getDateOfExpire());
            // 证件持有者眼睛颜色。
            result.put("EyeColor", driverInfo.getEyeColor());
            // 	证件持有重量。
            result.put("WeightRange", driverInfo.getWeightRange());
            // 证件持有者身高。
            result.put("Height", driverInfo.getHeight());
            // 证件持有者头发颜色。
            result.put("HairColor", driverInfo.getHairColor());
            // 证件持有者中间名。
            result.put("MiddleName", driverInfo.getMiddleName());
            // 证件持有者姓氏。
            result.put("FamilyName", driverInfo.getFamilyName());
            // 证件签发年份，包含汉字。
            result.put("DateOfIssue", driverInfo.getDateOfIssue());
            // 证件持有者名字。
            result.put("GivenName", driverInfo.getGivenName());
            // 证件持有者性别。
            result.put("Sex", driverInfo.getSex());
            // 证件发证人所在邮编。
            result.put("ZipCode", driverInfo.getZipCode());
            // 证件发证人所在州缩写。
            result.put("Province", driverInfo.getProvince());

        } else if (hmsScan.getScanTypeForm() == HmsScan.CONTACT_DETAIL_FORM) {
            result.put("scanType", "contact_detail");

            // Contact details mix scalar fields with one nested object (peopleName) and up to
            // three arrays.
            HmsScan.ContactDetail contactDetail = hmsScan.getContactDetail();
            // 联系人链接地址。
            result.put("ContactLinks", contactDetail.getContactLinks());
            // 联系人姓名。
            HmsScan.PeopleName peopleName = contactDetail.getPeopleName();
            // The name parts go into a nested object under "peopleName" instead of at the top
            // level, so "FamilyName" here doesn't clash with the driver branch.
            JSONObject peopleNameJson = new JSONObject();
            peopleNameJson.put("FamilyName", peopleName.getFamilyName());
            peopleNameJson.put("GivenName", peopleName.getGivenName());
            peopleNameJson.put("MiddleName", peopleName.getMiddleName());
            peopleNameJson.put("FullName", peopleName.getFullName());
            peopleNameJson.put("NamePrefix", peopleName.getNamePrefix());
            peopleNameJson.put("NameSuffix", peopleName.getNameSuffix());
            peopleNameJson.put("Spelling", peopleName.getSpelling());
            result.put("peopleName", peopleNameJson);
            // 联系人个人头衔。
            result.put("Title", contactDetail.getTitle());
            // 联系人单位。
            result.put("Company", contactDetail.getCompany());
            // 联系人备注信息。
            result.put("Note", contactDetail.getNote());
            // 联系人地址信息。

            List<HmsScan.AddressInfo> addressesInfos = contactDetail.getAddressesInfos();
            // A null list leaves the key out entirely, while an empty list produces an empty
            // array; consumers should handle both.
            if (addressesInfos != null) {
                // fastjson serialises a List of JSONObject as a JSON array, so no JSONArray is
                // needed.
                List<JSONObject> addressesInfosArr = new ArrayList<>();
                for (HmsScan.AddressInfo addressesInfo : addressesInfos) {
                    JSONObject addressesInfoJson = new JSONObject();
                    addressesInfoJson.put("AddressType", addressesInfo.getAddressType());
                    addressesInfoJson.put("AddressDetails", addressesInfo.getAddressDetails());
                    addressesInfosArr.add(addressesInfoJson);
                }
                result.put("AddressesInfos", addressesInfosArr);
            }

            // 联系人邮件信息。
            List<HmsScan.EmailContent> emailContents = contactDetail.getEmailContents();
            // Each email entry gets the same four fields as the top-level email branch, but with
            // "AddressInfo" capitalised.
            if (emailContents != null) {
                List<JSONObject> emailContentsArr = new ArrayList<>();
                for (HmsScan.EmailContent emailContent : emailContents) {
                    JSONObject emailContentJson = new JSONObject();
                    emailContentJson.put("SubjectInfo", emailContent.getSubjectInfo());
                    emailContentJson.put("BodyInfo", emailContent.getBodyInfo());
                    emailContentJson.put("AddressInfo", emailContent.getAddressInfo());
                    emailContentJson.put("AddressType", emailContent.getAddressType());
                    emailContentsArr.add(emailContentJson);
                }
                result.put("EmailContents", emailContentsArr);
            }

            // 联系人电话信息。
            List<HmsScan.TelPhoneNumber> telPhoneNumbers = contactDetail.getTelPhoneNumbers();
            // Same null-skip rule as the address and email lists above.
            if (telPhoneNumbers != null) {
                List<JSONObject> telPhoneNumbersArr = new ArrayList<>();
                for (HmsScan.TelPhoneNumber telPhoneNumber : telPhoneNumbers) {
                    JSONObject TelPhoneNumberJson = new JSONObject();
                    TelPhoneNumberJson.put("UseType", telPhoneNumber.getUseType());
                    TelPhoneNumberJson.put("TelPhoneNumber", telPhoneNumber.getTelPhoneNumber());
                    telPhoneNumbersArr.add(TelPhoneNumberJson);
                }
                result.put("TelPhoneNumbers", telPhoneNumbersArr);
            }

        } else if (hmsScan.getScanTypeForm() == HmsScan.EVENT_INFO_FORM) {
            result.put("scanType", "event_info");

            // An event has two time objects, each stored as a nested object with the original text
            // and separate date and time parts.
            HmsScan.EventInfo eventInfo = hmsScan.getEventInfo();
            // 事件摘要信息。
            result.put("AbstractInfo", eventInfo.getAbstractInfo());
            // 事件主题。
            result.put("Theme", eventInfo.getTheme());
            // 事件地点信息。
            result.put("PlaceInfo", eventInfo.getPlaceInfo());
            // 事件参加条件信息。
            result.put("Condition", eventInfo.getCondition());
            // 事件主办方信息。
            result.put("Sponsor", eventInfo.getSponsor());
            // 事件开始日期。
            HmsScan.EventTime beginTime = eventInfo.getBeginTime();
            // The begin time is stored under "startTime", not "beginTime", so the key doesn't
            // follow the getter name.
            JSONObject beginTimeJson = new JSONObject();
            beginTimeJson.put("OriginalValue", beginTime.getOriginalValue());
            beginTimeJson.put("Day", beginTime.getDay());
            beginTimeJson.put("Hours", beginTime.getHours());
            beginTimeJson.put("Minutes", beginTime.getMinutes());
            beginTimeJson.put("Month", beginTime.getMonth());
            beginTimeJson.put("Year", beginTime.getYear());
            beginTimeJson.put("Seconds", beginTime.getSeconds());
            result.put("startTime", beginTimeJson);
            // 事件结束日期。
            HmsScan.EventTime closeTime = eventInfo.getCloseTime();
            JSONObject closeTimeJson = new JSONObject();
            closeTimeJson.put("OriginalValue", closeTime.getOriginalValue());
            closeTimeJson.put("Day", closeTime.getDay());
            closeTimeJson.put("Hours", closeTime.getHours());
            closeTimeJson.put("Minutes", closeTime.getMinutes());
            closeTimeJson.put("Month", closeTime.getMonth());
            closeTimeJson.put("Year", closeTime.getYear());
            closeTimeJson.put("Seconds", closeTime.getSeconds());
            // The end time is stored under "closeTime", matching the getter name.
            result.put("closeTime", closeTimeJson);
        } else if (hmsScan.getScanTypeForm() == HmsScan.ISBN_NUMBER_FORM) {
            // The ISBN, pure-text and article-number forms carry no structured fields; each stores
            // only the raw decoded string under "message".
            result.put("scanType", "isbn");

            // isbn内容
            result.put("message", hmsScan.getOriginalValue());
        } else if (hmsScan.getScanTypeForm() == HmsScan.PURE_TEXT_FORM) {
            result.put("scanType", "text");

            // 文本内容
            result.put("message", hmsScan.getOriginalValue());
        } else if (hmsScan.getScanTypeForm() == HmsScan.ARTICLE_NUMBER_FORM) {
            result.put("scanType", "article");

            // 商品条码内容
            result.put("message", hmsScan.getOriginalValue());
        }

        // Both debug lines log the format string; it is "" when scanTypeFormat matched no known
        // type.
        Log.d("条码码制式", result.getString("formatValue"));
        Log.d("条码内容类型", result.getString("formatValue"));

        return result;


    }

    /**
     * Maps getScanType to a format name by testing the constants one after another, and the first
     * match wins. ALL_SCAN_TYPE is tested first. For example, a CODE128 scan fails the seven
     * earlier checks and returns "CODE128".
     */
    public static String scanTypeFormat(HmsScan hmsScan) {
        // 全部码制式
        if (hmsScan.getScanType() == HmsScanBase.ALL_SCAN_TYPE) {
            return "ALL";
        }

        //二维码。
        if (HmsScanBase.QRCODE_SCAN_TYPE == hmsScan.getScanType()) {
            return "QRCODE";
        }
        // Aztec码。
        if (HmsScanBase.AZTEC_SCAN_TYPE == hmsScan.getScanType()) {
            return "AZTEC";
        }
        // Data Matrix 码。
        if (HmsScanBase.DATAMATRIX_SCAN_TYPE == hmsScan.getScanType()) {
            return "DATAMATRIX";
        }
        // PDF417码。
        if (HmsScanBase.PDF417_SCAN_TYPE == hmsScan.getScanType()) {
            return "PDF417";
        }
        // Code 39码。
        if (HmsScanBase.CODE39_SCAN_TYPE == hmsScan.getScanType()) {
            return "CODE39";
        }
        // Code 93码。
        if (HmsScanBase.CODE93_SCAN_TYPE == hmsScan.getScanType()) {
            return "CODE93";
        }
        // Code 128码。如条形码
        if (HmsScanBase.CODE128_SCAN_TYPE == hmsScan.getScanType()) {
            return "CODE128";
        }
        // EAN-13 码。如条形码
        if (HmsScanBase.EAN13_SCAN_TYPE == hmsScan.getScanType()) {
            return "EAN13";
        }
        /// EAN-8 码。
        if (HmsScanBase.EAN8_SCAN_TYPE == hmsScan.getScanType()) {
            return "EAN8";
        }
        // ITF码。
        if (HmsScanBase.ITF14_SCAN_TYPE == hmsScan.getScanType()) {
            return "ITF14";
        }
        // UPC A码。
        if (HmsScanBase.UPCCODE_A_SCAN_TYPE == hmsScan.getScanType()) {
            return "UPCCODE_A";
        }
        // UPC E码。
        if (HmsScanBase.UPCCODE_E_SCAN_TYPE == hmsScan.getScanType()) {
            return "UPCCODE_E";
        }
        // Codebar码。
        if (HmsScanBase.CODABAR_SCAN_TYPE == hmsScan.getScanType()) {
            return "CODABAR";
        }
        // An unrecognised type yields an empty string, never null, so "formatValue" is always a
        // string.
        return "";
    }

}
