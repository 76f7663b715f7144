// A small replacement for Huawei's HMS Scan Kit: one decoded code with its text, scan type and
// content. The content form is read from the text by ZXing's result parsers (AAMVA driver
// licences, which ZXing does not parse, are read here from their element ids).
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ExpandedProductParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HmsScan extends HmsScanBase implements Parcelable {
    // Use types of phone numbers, e-mail addresses and postal addresses.
    public static final int OTHER_USE_TYPE = 0;
    public static final int OFFICE_USE_TYPE = 1;
    public static final int RESIDENTIAL_USE_TYPE = 2;
    public static final int CELLPHONE_NUMBER_USE_TYPE = 3;
    public static final int FAX_USE_TYPE = 4;
    // Wi-Fi cipher modes.
    public static final int NO_PASSWORD_MODE_TYPE = 0;
    public static final int WEP_MODE_TYPE = 1;
    public static final int WPA_MODE_TYPE = 2;

    private static final Pattern MECARD_NAME = Pattern.compile("^MECARD:(?:[^;]*;)*?N:([^;]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern AAMVA_ELEMENT = Pattern.compile("(?:DL|ID|.*ANSI .*(?:DL|ID))?(D[A-Z]{2})(.*)");

    public Bitmap originalBitmap;
    private final String originalValue;
    private final int scanType;
    private int scanTypeForm = PURE_TEXT_FORM;
    private Object content;

    public HmsScan(String originalValue, int scanType) {
        this.originalValue = originalValue == null ? "" : originalValue;
        this.scanType = scanType;
        parseContent();
    }

    protected HmsScan(Parcel in) {
        this(in.readString(), in.readInt());
        originalBitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in);
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
        dest.writeInt(scanType);
        dest.writeParcelable(originalBitmap, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public int getScanType() {
        return scanType;
    }

    public int getScanTypeForm() {
        return scanTypeForm;
    }

    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    // Each content getter returns null unless the code holds that form.
    public SmsContent getSmsContent() {
        return as(SmsContent.class);
    }

    public WiFiConnectionInfo getWiFiConnectionInfo() {
        return as(WiFiConnectionInfo.class);
    }

    public EmailContent getEmailContent() {
        return as(EmailContent.class);
    }

    public LinkUrl getLinkUrl() {
        return as(LinkUrl.class);
    }

    public TelPhoneNumber getTelPhoneNumber() {
        return as(TelPhoneNumber.class);
    }

    public LocationCoordinate getLocationCoordinate() {
        return as(LocationCoordinate.class);
    }

    public DriverInfo getDriverInfo() {
        return as(DriverInfo.class);
    }

    public ContactDetail getContactDetail() {
        return as(ContactDetail.class);
    }

    public EventInfo getEventInfo() {
        return as(EventInfo.class);
    }

    private <T> T as(Class<T> type) {
        return type.isInstance(content) ? type.cast(content) : null;
    }

    private void parseContent() {
        String text = originalValue;
        if (text.startsWith("@") && text.contains("ANSI ")) {
            scanTypeForm = DRIVER_INFO_FORM;
            content = new DriverInfo(text);
            return;
        }
        ParsedResult r;
        try {
            r = ResultParser.parseResult(new Result(text, null, null, toBarcodeFormat(scanType)));
        } catch (RuntimeException e) {
            return;
        }
        if (r instanceof WifiParsedResult) {
            scanTypeForm = WIFI_CONNECT_INFO_FORM;
            content = new WiFiConnectionInfo((WifiParsedResult) r);
        } else if (r instanceof SMSParsedResult) {
            scanTypeForm = SMS_FORM;
            content = new SmsContent((SMSParsedResult) r);
        } else if (r instanceof EmailAddressParsedResult) {
            EmailAddressParsedResult e = (EmailAddressParsedResult) r;
            scanTypeForm = EMAIL_CONTENT_FORM;
            content = new EmailContent(join(e.getTos()), OTHER_USE_TYPE, e.getSubject(), e.getBody());
        } else if (r instanceof URIParsedResult) {
            scanTypeForm = URL_FORM;
            content = new LinkUrl((URIParsedResult) r);
        } else if (r instanceof TelParsedResult) {
            scanTypeForm = TEL_PHONE_NUMBER_FORM;
            content = new TelPhoneNumber(((TelParsedResult) r).getNumber(), OTHER_USE_TYPE);
        } else if (r instanceof GeoParsedResult) {
            scanTypeForm = LOCATION_COORDINATE_FORM;
            content = new LocationCoordinate((GeoParsedResult) r);
        } else if (r instanceof AddressBookParsedResult) {
            scanTypeForm = CONTACT_DETAIL_FORM;
            content = new ContactDetail((AddressBookParsedResult) r, text);
        } else if (r instanceof CalendarParsedResult) {
            scanTypeForm = EVENT_INFO_FORM;
            content = new EventInfo((CalendarParsedResult) r, text);
        } else if (r instanceof ISBNParsedResult) {
            scanTypeForm = ISBN_NUMBER_FORM;
        } else if (r instanceof ProductParsedResult || r instanceof ExpandedProductParsedResult) {
            scanTypeForm = ARTICLE_NUMBER_FORM;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String at(String[] values, int i) {
        return values != null && i < values.length ? nz(values[i]) : "";
    }

    private static String join(String[] values) {
        return values == null ? "" : String.join(",", values);
    }

    /** Value of a vCard/iCalendar line "NAME[;params]:value", or "" when absent. */
    private static String field(String text, String name) {
        Matcher m = Pattern.compile("^" + name + "(?:;[^:\\r\\n]*)?:([^\\r\\n]*)",
                Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    private static int useType(String type) {
        String t = nz(type).toUpperCase(Locale.ROOT);
        if (t.contains("FAX")) {
            return FAX_USE_TYPE;
        } else if (t.contains("CELL") || t.contains("MOBILE")) {
            return CELLPHONE_NUMBER_USE_TYPE;
        } else if (t.contains("WORK")) {
            return OFFICE_USE_TYPE;
        } else if (t.contains("HOME")) {
            return RESIDENTIAL_USE_TYPE;
        }
        return OTHER_USE_TYPE;
    }

    public static class SmsContent {
        private final String msgContent;
        private final String destPhoneNumber;

        SmsContent(SMSParsedResult r) {
            msgContent = nz(r.getBody());
            destPhoneNumber = join(r.getNumbers());
        }

        public String getMsgContent() {
            return msgContent;
        }

        public String getDestPhoneNumber() {
            return destPhoneNumber;
        }
    }

    public static class WiFiConnectionInfo {
        private final String ssidNumber;
        private final String password;
        private final int cipherMode;

        WiFiConnectionInfo(WifiParsedResult r) {
            ssidNumber = nz(r.getSsid());
            password = nz(r.getPassword());
            String type = nz(r.getNetworkEncryption()).toUpperCase(Locale.ROOT);
            cipherMode = type.contains("WEP") ? WEP_MODE_TYPE
                    : type.contains("WPA") || type.contains("SAE") ? WPA_MODE_TYPE : NO_PASSWORD_MODE_TYPE;
        }

        public String getSsidNumber() {
            return ssidNumber;
        }

        public String getPassword() {
            return password;
        }

        /** NO_PASSWORD_MODE_TYPE, WEP_MODE_TYPE or WPA_MODE_TYPE. */
        public int getCipherMode() {
            return cipherMode;
        }
    }

    public static class EmailContent {
        private final String addressInfo;
        private final int addressType;
        private final String subjectInfo;
        private final String bodyInfo;

        EmailContent(String addressInfo, int addressType, String subjectInfo, String bodyInfo) {
            this.addressInfo = nz(addressInfo);
            this.addressType = addressType;
            this.subjectInfo = nz(subjectInfo);
            this.bodyInfo = nz(bodyInfo);
        }

        public String getAddressInfo() {
            return addressInfo;
        }

        /** One of the *_USE_TYPE constants. */
        public int getAddressType() {
            return addressType;
        }

        public String getSubjectInfo() {
            return subjectInfo;
        }

        public String getBodyInfo() {
            return bodyInfo;
        }
    }

    public static class LinkUrl {
        private final String linkValue;
        private final String theme;

        LinkUrl(URIParsedResult r) {
            linkValue = nz(r.getURI());
            theme = nz(r.getTitle());
        }

        public String getLinkValue() {
            return linkValue;
        }

        public String getTheme() {
            return theme;
        }
    }

    public static class TelPhoneNumber {
        private final String telPhoneNumber;
        private final int useType;

        TelPhoneNumber(String telPhoneNumber, int useType) {
            this.telPhoneNumber = nz(telPhoneNumber);
            this.useType = useType;
        }

        public String getTelPhoneNumber() {
            return telPhoneNumber;
        }

        /** One of the *_USE_TYPE constants. */
        public int getUseType() {
            return useType;
        }
    }

    public static class LocationCoordinate {
        private final double latitude;
        private final double longitude;

        LocationCoordinate(GeoParsedResult r) {
            latitude = r.getLatitude();
            longitude = r.getLongitude();
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    public static class PeopleName {
        private final String fullName;
        private final String spelling;
        private final String familyName;
        private final String givenName;
        private final String middleName;
        private final String namePrefix;
        private final String nameSuffix;

        PeopleName(String fullName, String spelling, String text) {
            // Structured parts: vCard "N:family;given;middle;prefix;suffix", MECARD "N:family,given".
            String n = field(text, "N");
            Matcher m = MECARD_NAME.matcher(text);
            if (n.isEmpty() && m.find()) {
                n = m.group(1).replace(',', ';');
            }
            String[] parts = n.split(";", -1);
            this.fullName = nz(fullName);
            this.spelling = nz(spelling);
            familyName = at(parts, 0).trim();
            givenName = at(parts, 1).trim();
            middleName = at(parts, 2).trim();
            namePrefix = at(parts, 3).trim();
            nameSuffix = at(parts, 4).trim();
        }

        public String getFullName() {
            return fullName;
        }

        public String getSpelling() {
            return spelling;
        }

        public String getFamilyName() {
            return familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getMiddleName() {
            return middleName;
        }

        public String getNamePrefix() {
            return namePrefix;
        }

        public String getNameSuffix() {
            return nameSuffix;
        }
    }

    public static class AddressInfo {
        private final int addressType;
        private final String[] addressDetails;

        AddressInfo(int addressType, String[] addressDetails) {
            this.addressType = addressType;
            this.addressDetails = addressDetails;
        }

        /** One of the *_USE_TYPE constants. */
        public int getAddressType() {
            return addressType;
        }

        /** The address lines. */
        public String[] getAddressDetails() {
            return addressDetails;
        }
    }

    public static class ContactDetail {
        private final PeopleName peopleName;
        private final String title;
        private final String company;
        private final String note;
        private final String[] contactLinks;
        private final List<AddressInfo> addressesInfos = new ArrayList<>();
        private final List<EmailContent> emailContents = new ArrayList<>();
        private final List<TelPhoneNumber> telPhoneNumbers = new ArrayList<>();

        ContactDetail(AddressBookParsedResult r, String text) {
            peopleName = new PeopleName(at(r.getNames(), 0), r.getPronunciation(), text);
            title = nz(r.getTitle());
            company = nz(r.getOrg());
            note = nz(r.getNote());
            contactLinks = r.getURLs() == null ? new String[0] : r.getURLs();
            String[] addresses = r.getAddresses();
            for (int i = 0; addresses != null && i < addresses.length; i++) {
                List<String> lines = new ArrayList<>();
                for (String line : nz(addresses[i]).split("\n")) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
                addressesInfos.add(new AddressInfo(useType(at(r.getAddressTypes(), i)), lines.toArray(new String[0])));
            }
            String[] emails = r.getEmails();
            for (int i = 0; emails != null && i < emails.length; i++) {
                emailContents.add(new EmailContent(emails[i], useType(at(r.getEmailTypes(), i)), "", ""));
            }
            String[] phones = r.getPhoneNumbers();
            for (int i = 0; phones != null && i < phones.length; i++) {
                telPhoneNumbers.add(new TelPhoneNumber(phones[i], useType(at(r.getPhoneTypes(), i))));
            }
        }

        public PeopleName getPeopleName() {
            return peopleName;
        }

        public String getTitle() {
            return title;
        }

        public String getCompany() {
            return company;
        }

        public String getNote() {
            return note;
        }

        public String[] getContactLinks() {
            return contactLinks;
        }

        public List<AddressInfo> getAddressesInfos() {
            return addressesInfos;
        }

        public List<EmailContent> getEmailContents() {
            return emailContents;
        }

        public List<TelPhoneNumber> getTelPhoneNumbers() {
            return telPhoneNumbers;
        }
    }

    public static class EventTime {
        private final String originalValue;
        private int year;
        private int month;
        private int day;
        private int hours;
        private int minutes;
        private int seconds;

        /** All zero when date is null; fields in UTC when the original ends with 'Z', else local time. */
        EventTime(Date date, String originalValue) {
            this.originalValue = nz(originalValue);
            if (date != null) {
                Calendar c = Calendar.getInstance(this.originalValue.endsWith("Z")
                        ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
                c.setTime(date);
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH) + 1;
                day = c.get(Calendar.DAY_OF_MONTH);
                hours = c.get(Calendar.HOUR_OF_DAY);
                minutes = c.get(Calendar.MINUTE);
                seconds = c.get(Calendar.SECOND);
            }
        }

        public String getOriginalValue() {
            return originalValue;
        }

        public int getYear() {
            return year;
        }

        /** 1 to 12. */
        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }

        public int getHours() {
            return hours;
        }

        public int getMinutes() {
            return minutes;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    public static class EventInfo {
        private final String theme;
        private final String abstractInfo;
        private final String placeInfo;
        private final String sponsor;
        private final String condition;
        private final EventTime beginTime;
        private final EventTime closeTime;

        @SuppressWarnings("deprecation")
        EventInfo(CalendarParsedResult r, String text) {
            theme = nz(r.getSummary());
            abstractInfo = nz(r.getDescription());
            placeInfo = nz(r.getLocation());
            sponsor = nz(r.getOrganizer());
            condition = field(text, "STATUS");
            beginTime = new EventTime(r.getStart(), field(text, "DTSTART"));
            closeTime = new EventTime(r.getEnd(), field(text, "DTEND"));
        }

        public String getTheme() {
            return theme;
        }

        public String getAbstractInfo() {
            return abstractInfo;
        }

        public String getPlaceInfo() {
            return placeInfo;
        }

        public String getSponsor() {
            return sponsor;
        }

        public String getCondition() {
            return condition;
        }

        /** Never null. */
        public EventTime getBeginTime() {
            return beginTime;
        }

        /** Never null; all zero when the event has no end. */
        public EventTime getCloseTime() {
            return closeTime;
        }
    }

    /** AAMVA driver-licence data; each value "" when its element is missing. */
    public static class DriverInfo {
        private final Map<String, String> elements = new HashMap<>();

        DriverInfo(String text) {
            for (String line : text.split("[\\r\\n]+")) {
                Matcher m = AAMVA_ELEMENT.matcher(line.trim());
                if (m.matches() && !elements.containsKey(m.group(1))) {
                    elements.put(m.group(1), m.group(2).trim());
                }
            }
        }

        private String get(String id, String fallbackId) {
            String value = elements.get(id);
            return value != null && !value.isEmpty() ? value : nz(elements.get(fallbackId));
        }

        public String getCertificateNumber() {
            return get("DAQ", null);
        }

        public String getFamilyName() {
            return get("DCS", null);
        }

        public String getGivenName() {
            return get("DAC", "DCT");
        }

        public String getMiddleName() {
            return get("DAD", null);
        }

        public String getAvenue() {
            return get("DAG", null);
        }

        public String getCity() {
            return get("DAI", null);
        }

        public String getProvince() {
            return get("DAJ", null);
        }

        public String getZipCode() {
            return get("DAK", null);
        }

        public String getDateOfBirth() {
            return get("DBB", null);
        }

        public String getDateOfExpire() {
            return get("DBA", null);
        }

        public String getDateOfIssue() {
            return get("DBD", null);
        }

        public String getSex() {
            return get("DBC", null);
        }

        public String getEyeColor() {
            return get("DAY", null);
        }

        public String getHeight() {
            return get("DAU", null);
        }

        public String getHairColor() {
            return get("DAZ", null);
        }

        public String getWeightRange() {
            return get("DAW", "DAX");
        }

        public String getCountryOfIssue() {
            return get("DCG", null);
        }

        public String getCertificateType() {
            return get("DCA", null);
        }
    }
}
