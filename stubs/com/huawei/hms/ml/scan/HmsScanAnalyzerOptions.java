// A small replacement for Huawei's HMS Scan Kit: what ScanUtil should look for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    private final int scanTypes;
    private final boolean photoMode;
    private final int viewType;

    private HmsScanAnalyzerOptions(Creator creator) {
        scanTypes = creator.scanTypes;
        photoMode = creator.photoMode;
        viewType = creator.viewType;
    }

    /** OR of the asked scan types; ALL_SCAN_TYPE (0) for every type. */
    public int getScanTypes() {
        return scanTypes;
    }

    public boolean isPhotoMode() {
        return photoMode;
    }

    public int getViewType() {
        return viewType;
    }

    public static class Creator {
        private int scanTypes = HmsScanBase.ALL_SCAN_TYPE;
        private boolean photoMode;
        private int viewType;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            scanTypes = HmsScanBase.maskOf(type, moreTypes);
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public Creator setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(this);
        }
    }
}
