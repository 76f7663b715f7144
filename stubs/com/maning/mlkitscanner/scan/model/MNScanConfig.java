// 小型替代实现：代替 MN ML-Kit 扫码库（相机由设备替身代替）。
package com.maning.mlkitscanner.scan.model;

import com.maning.mlkitscanner.scan.callback.MNCustomViewBindCallback;

/**
 * 扫码页配置。扫描线、网格、结果点、缩放、状态栏、前置摄像头属于渲染器和设备，这里只保存。
 */
public class MNScanConfig {

    public enum LaserStyle {
        Line, Grid, Image
    }

    // 页面读取的配置
    private String lightOnText = "";
    private String lightOffText = "";
    private String perTipMsg = "";
    private boolean continuous = false;
    private int scanTimeSpace = 1000;
    private boolean showToast = false;
    private boolean toastImgFail = true;
    private int[] moreFormats;
    private boolean showVibrate = true;
    private boolean showBeep = true;
    private boolean showPhotoAlbum = true;
    private boolean showLightController = true;
    private String scanHintText = "";
    private String scanHintTextColor = "";
    private int scanHintTextSize = 14;
    private String bgColor = "";
    private int customShadeViewLayoutID = 0;
    private MNCustomViewBindCallback customViewBindCallback;

    // 仅保存的配置（渲染器 / 设备）
    private int resultPointWithdHeight;
    private int resultPointCorners;
    private int resultPointStrokeWidth;
    private String resultPointStrokeColor;
    private String resultPointColor;
    private String perTipTitle;
    private boolean facingFront;
    private boolean supportZoom;
    private String scanColor;
    private LaserStyle laserStyle = LaserStyle.Line;
    private int gridScanLineColumn;
    private int gridScanLineHeight;
    private String statusBarColor;
    private boolean statusBarDarkMode;

    public String getLightOnText() {
        return lightOnText;
    }

    public String getLightOffText() {
        return lightOffText;
    }

    public String getPerTipMsg() {
        return perTipMsg;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public int getScanTimeSpace() {
        return scanTimeSpace;
    }

    public boolean isShowToast() {
        return showToast;
    }

    public boolean isToastImgFail() {
        return toastImgFail;
    }

    public int[] getMoreFormats() {
        return moreFormats;
    }

    public boolean isShowVibrate() {
        return showVibrate;
    }

    public boolean isShowBeep() {
        return showBeep;
    }

    public boolean isShowPhotoAlbum() {
        return showPhotoAlbum;
    }

    public boolean isShowLightController() {
        return showLightController;
    }

    public String getScanHintText() {
        return scanHintText;
    }

    public String getScanHintTextColor() {
        return scanHintTextColor;
    }

    public int getScanHintTextSize() {
        return scanHintTextSize;
    }

    public String getBgColor() {
        return bgColor;
    }

    public int getCustomShadeViewLayoutID() {
        return customShadeViewLayoutID;
    }

    public MNCustomViewBindCallback getCustomViewBindCallback() {
        return customViewBindCallback;
    }

    public static class Builder {

        private final MNScanConfig config = new MNScanConfig();

        public Builder setResultPointConfigs(int withdHeight, int corners, int strokeWidth, String strokeColor, String color) {
            config.resultPointWithdHeight = withdHeight;
            config.resultPointCorners = corners;
            config.resultPointStrokeWidth = strokeWidth;
            config.resultPointStrokeColor = strokeColor;
            config.resultPointColor = color;
            return this;
        }

        public Builder setLightOnText(String text) {
            config.lightOnText = text;
            return this;
        }

        public Builder setLightOffText(String text) {
            config.lightOffText = text;
            return this;
        }

        public Builder setPerTipTitle(String title) {
            config.perTipTitle = title;
            return this;
        }

        public Builder setPerTipMsg(String msg) {
            config.perTipMsg = msg;
            return this;
        }

        public Builder isContinuous(boolean continuous) {
            config.continuous = continuous;
            return this;
        }

        public Builder setScanTimeSpace(int millis) {
            config.scanTimeSpace = millis;
            return this;
        }

        public Builder isShowToast(boolean show) {
            config.showToast = show;
            return this;
        }

        public Builder isToastImgFail(boolean show) {
            config.toastImgFail = show;
            return this;
        }

        public Builder isFacingFront(boolean front) {
            config.facingFront = front;
            return this;
        }

        public Builder setMoreFormats(int[] formats) {
            config.moreFormats = formats;
            return this;
        }

        public Builder isShowVibrate(boolean show) {
            config.showVibrate = show;
            return this;
        }

        public Builder isShowBeep(boolean show) {
            config.showBeep = show;
            return this;
        }

        public Builder isShowPhotoAlbum(boolean show) {
            config.showPhotoAlbum = show;
            return this;
        }

        public Builder isShowLightController(boolean show) {
            config.showLightController = show;
            return this;
        }

        public Builder setSupportZoom(boolean zoom) {
            config.supportZoom = zoom;
            return this;
        }

        public Builder setScanColor(String color) {
            config.scanColor = color;
            return this;
        }

        public Builder setLaserStyle(LaserStyle style) {
            config.laserStyle = style;
            return this;
        }

        public Builder setScanHintText(String text) {
            config.scanHintText = text;
            return this;
        }

        public Builder setScanHintTextColor(String color) {
            config.scanHintTextColor = color;
            return this;
        }

        public Builder setScanHintTextSize(int size) {
            config.scanHintTextSize = size;
            return this;
        }

        public Builder setBgColor(String color) {
            config.bgColor = color;
            return this;
        }

        public Builder setGridScanLineColumn(int column) {
            config.gridScanLineColumn = column;
            return this;
        }

        public Builder setGridScanLineHeight(int height) {
            config.gridScanLineHeight = height;
            return this;
        }

        public Builder setStatusBarConfigs(String color, boolean darkMode) {
            config.statusBarColor = color;
            config.statusBarDarkMode = darkMode;
            return this;
        }

        public Builder setCustomShadeViewLayoutID(int layoutId, MNCustomViewBindCallback callback) {
            config.customShadeViewLayoutID = layoutId;
            config.customViewBindCallback = callback;
            return this;
        }

        public MNScanConfig builder() {
            return config;
        }
    }
}
