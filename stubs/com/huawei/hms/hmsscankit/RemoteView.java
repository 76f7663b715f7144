// A small replacement for Huawei's HMS Scan Kit's camera view (the camera parts: a stand-in for
// the device). There is no real camera: the host hands each frame the lens "sees" to
// onCameraFrame(Bitmap), and the view decodes it with ZXing while started and resumed.
package com.huawei.hms.hmsscankit;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;

public class RemoteView extends FrameLayout {
    /** Mean frame luminance (0-255) under which the torch button is shown. */
    private static final int DARK_LUMINANCE = 60;

    private final int scanTypes;
    private final Rect boundingBox;
    private final boolean continuouslyScan;
    private final boolean returnBitmap;
    private OnResultCallback resultCallback;
    private OnErrorCallback errorCallback;
    private OnLightVisibleCallBack lightVisibleCallback;
    private boolean started;
    private boolean resumed;
    private boolean cameraOpen;
    private boolean scanPaused;
    private boolean resultGiven;
    private boolean lightOn;
    private boolean lightVisible;

    private RemoteView(Builder builder) {
        super(builder.context);
        scanTypes = builder.scanTypes;
        boundingBox = builder.boundingBox;
        continuouslyScan = builder.continuouslyScan;
        returnBitmap = builder.returnBitmap;
        setBackgroundColor(Color.BLACK);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnErrorCallback(OnErrorCallback callback) {
        errorCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        lightVisibleCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** Opens the camera; without the CAMERA permission reports ERROR_NO_CAMERA_PERMISSION. */
    public void onStart() {
        started = true;
        cameraOpen = getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!cameraOpen && errorCallback != null) {
            errorCallback.onError(ScanUtil.ERROR_NO_CAMERA_PERMISSION);
        }
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        started = false;
        cameraOpen = false;
    }

    public void onDestroy() {
        onStop();
        resultCallback = null;
        errorCallback = null;
        lightVisibleCallback = null;
    }

    public void switchLight() {
        lightOn = !lightOn;
    }

    public boolean getLightStatus() {
        return lightOn;
    }

    public void pauseContinuouslyScan() {
        scanPaused = true;
    }

    public void resumeContinuouslyScan() {
        scanPaused = false;
    }

    /**
     * The frame the camera sees now. Ignored unless started, resumed and the camera is open.
     * Updates the torch button's visibility from the frame's brightness, then decodes the frame
     * (cropped to the bounding box, in frame pixels) and gives any codes found to the result
     * callback on the calling thread.
     */
    public void onCameraFrame(Bitmap frame) {
        if (frame == null || !started || !resumed || !cameraOpen) {
            return;
        }
        RGBLuminanceSource source = ScanUtil.luminance(frame);
        updateLightVisible(source.getMatrix());
        if (continuouslyScan ? scanPaused : resultGiven) {
            return;
        }
        LuminanceSource area = source;
        if (boundingBox != null && !boundingBox.isEmpty()) {
            Rect box = new Rect(boundingBox);
            if (!box.intersect(0, 0, frame.getWidth(), frame.getHeight())) {
                return;
            }
            area = source.crop(box.left, box.top, box.width(), box.height());
        }
        HmsScan[] scans = ScanUtil.decode(area, scanTypes);
        if (scans.length == 0) {
            return;
        }
        if (returnBitmap) {
            for (HmsScan scan : scans) {
                scan.originalBitmap = frame;
            }
        }
        resultGiven = !continuouslyScan;
        if (resultCallback != null) {
            resultCallback.onResult(scans);
        }
    }

    private void updateLightVisible(byte[] luminance) {
        long sum = 0;
        for (byte b : luminance) {
            sum += b & 0xFF;
        }
        boolean visible = luminance.length > 0 && sum / luminance.length < DARK_LUMINANCE;
        if (visible != lightVisible) {
            lightVisible = visible;
            if (lightVisibleCallback != null) {
                lightVisibleCallback.onVisibleChanged(visible);
            }
        }
    }

    public static class Builder {
        private Activity context;
        private int scanTypes = HmsScanBase.ALL_SCAN_TYPE;
        private Rect boundingBox;
        private boolean continuouslyScan = true;
        private boolean returnBitmap;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setFormat(int format, int... moreFormats) {
            scanTypes = HmsScanBase.maskOf(format, moreFormats);
            return this;
        }

        /** The scanning area, in frame pixels; the whole frame when not set. */
        public Builder setBoundingBox(Rect rect) {
            boundingBox = rect == null ? null : new Rect(rect);
            return this;
        }

        /** Continuous (the default) keeps scanning after a result; otherwise one result only. */
        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        /** Results then carry the frame they were found in as originalBitmap. */
        public Builder enableReturnBitmap() {
            returnBitmap = true;
            return this;
        }

        public RemoteView build() {
            if (context == null) {
                throw new IllegalStateException("RemoteView.Builder needs setContext()");
            }
            return new RemoteView(this);
        }
    }
}
