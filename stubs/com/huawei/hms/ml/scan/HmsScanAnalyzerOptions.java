// A small replacement for Huawei's HMS Scan Kit: what ScanUtil should look for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    private final int scanTypes;

    private HmsScanAnalyzerOptions(Creator creator) {
        scanTypes = creator.scanTypes;
    }

    /** OR of the asked scan types; ALL_SCAN_TYPE (0) for every type. */
    public int getScanTypes() {
        return scanTypes;
    }

    public static class Creator {
        private int scanTypes = HmsScanBase.ALL_SCAN_TYPE;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            scanTypes = HmsScanBase.maskOf(type, moreTypes);
            return this;
        }

        /** Photo mode or camera view: ZXing decodes both alike. */
        public Creator setPhotoMode(boolean photoMode) {
            return this;
        }

        public Creator setViewType(int viewType) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(this);
        }
    }
}
