/*
 * Holds the resource names and label texts that Scanner uses to wire up a native custom overlay:
 * the names of the back, album and flashlight views, plus the flashlight label texts and drawable
 * names for its on and off states. Scanner fills it from the "customConfig" option through
 * fastjson and reads the fields directly from the same package, so fields that the option omits
 * keep the defaults written below.
 */
package com.ba.scanner;

public class CustomConfig {

    /**
     * These are names, not numeric ids; Scanner resolves each one through ResUtil against the
     * current context when the overlay binds.
     */
    String backResId = "iv_back";
    String albumResId = "iv_photo";
    String lightResId = "btn_scan_light";
    String lightIvResId = "iv_scan_light";
    String lightTVResId = "tv_scan_light";
    /**
     * Label shown while the light is on; the Off text is also the first label set when the overlay
     * binds.
     */
    String lightTvTextOn = "关闭手电筒";
    String lightTvTextOff = "打开手电筒";
    String lightIvIconOn = "scan_custom_light_open";
    String lightIvIconOff = "scan_custom_light_close";

    public String getBackResId() {
        return backResId;
    }

    public void setBackResId(String backResId) {
        this.backResId = backResId;
    }

    public String getAlbumResId() {
        return albumResId;
    }

    public void setAlbumResId(String albumResId) {
        this.albumResId = albumResId;
    }

    public String getLightResId() {
        return lightResId;
    }

    public void setLightResId(String lightResId) {
        this.lightResId = lightResId;
    }

    public String getLightIvResId() {
        return lightIvResId;
    }

    public void setLightIvResId(String lightIvResId) {
        this.lightIvResId = lightIvResId;
    }

    public String getLightTVResId() {
        return lightTVResId;
    }

    public void setLightTVResId(String lightTVResId) {
        this.lightTVResId = lightTVResId;
    }

    public String getLightTvTextOn() {
        return lightTvTextOn;
    }

    public void setLightTvTextOn(String lightTvTextOn) {
        this.lightTvTextOn = lightTvTextOn;
    }

    public String getLightTvTextOff() {
        return lightTvTextOff;
    }

    public void setLightTvTextOff(String lightTvTextOff) {
        this.lightTvTextOff = lightTvTextOff;
    }

    public String getLightIvIconOn() {
        return lightIvIconOn;
    }

    public void setLightIvIconOn(String lightIvIconOn) {
        this.lightIvIconOn = lightIvIconOn;
    }

    public String getLightIvIconOff() {
        return lightIvIconOff;
    }

    public void setLightIvIconOff(String lightIvIconOff) {
        this.lightIvIconOff = lightIvIconOff;
    }

}
