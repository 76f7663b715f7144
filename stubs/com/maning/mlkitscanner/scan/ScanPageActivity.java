// 小型替代实现：代替 MN ML-Kit 扫码库（相机由设备替身代替）。
package com.maning.mlkitscanner.scan;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.maning.mlkitscanner.scan.callback.MNCustomViewBindCallback;
import com.maning.mlkitscanner.scan.callback.act.MNScanCallback;
import com.maning.mlkitscanner.scan.model.MNScanConfig;
import com.maning.mlkitscanner.scan.utils.rxbus.RxBus;
import com.maning.mlkitscanner.scan.utils.rxbus.RxEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫码页（界面全部用代码搭建）。相机是设备的替身：镜头“看到”的画面通过 onCameraFrame 送进来，用 ZXing 识别。
 */
public class ScanPageActivity extends Activity {

    public static final int REQUEST_CODE_ALBUM = 0x4D4E;

    // 相册识别的事件 msg（调用方用 == 比较，必须是同一个字符串常量）
    static final String MSG_ALBUM = "相册识别";
    static final String MSG_CAMERA = "相机识别";

    private static final String DEFAULT_LIGHT_OFF_TEXT = "打开手电筒";
    private static final String DEFAULT_LIGHT_ON_TEXT = "关闭手电筒";
    private static final String DEFAULT_ERROR_MSG = "相机打开失败，请检查相机权限";
    private static final String IMG_FAIL_MSG = "未识别到二维码/条形码";

    // ML Kit 格式值（第 i 位）对应的 ZXing 格式
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC
    };

    private MNScanConfig config;
    private MNScanCallback callback;
    private Map<DecodeHintType, Object> hints;
    private TextView lightView;

    private volatile boolean cameraOpened;
    private volatile boolean answered;
    private volatile long nextScanTime;
    private boolean lightOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MNScanManager.sPage = this;
        config = MNScanManager.sConfig != null ? MNScanManager.sConfig : new MNScanConfig.Builder().builder();
        callback = MNScanManager.sCallback;
        hints = buildHints(config.getMoreFormats());

        // 打开相机：没有相机权限就打不开
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Intent data = new Intent();
            String msg = config.getPerTipMsg();
            data.putExtra(MNScanManager.INTENT_KEY_RESULT_ERROR, TextUtils.isEmpty(msg) ? DEFAULT_ERROR_MSG : msg);
            finishWith(MNScanManager.RESULT_FAIL, data);
            return;
        }
        buildContent();
        cameraOpened = true;
    }

    private void buildContent() {
        // 相机画面（设备替身）是黑的，遮罩色 bgColor 盖在上面
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        FrameLayout root = new FrameLayout(this);
        if (!TextUtils.isEmpty(config.getBgColor())) {
            try {
                root.setBackgroundColor(Color.parseColor(config.getBgColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 提示文字
        TextView hint = new TextView(this);
        hint.setTag("hint");
        hint.setText(config.getScanHintText());
        hint.setGravity(Gravity.CENTER);
        if (config.getScanHintTextSize() > 0) {
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getScanHintTextSize());
        }
        if (!TextUtils.isEmpty(config.getScanHintTextColor())) {
            try {
                hint.setTextColor(Color.parseColor(config.getScanHintTextColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // 底部按钮：相册、手电筒
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        if (config.isShowPhotoAlbum()) {
            Button album = new Button(this);
            album.setTag("album");
            album.setText("相册");
            album.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAlbum();
                }
            });
            bar.addView(album);
        }
        if (config.isShowLightController()) {
            lightView = new Button(this);
            lightView.setTag("light");
            lightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLight(!lightOn);
                }
            });
            bar.addView(lightView);
            updateLightText();
        }
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        setContentView(root);

        // 自定义遮罩布局盖在页面上，再交给绑定回调
        if (config.getCustomShadeViewLayoutID() != 0) {
            View custom = null;
            try {
                custom = LayoutInflater.from(this).inflate(config.getCustomShadeViewLayoutID(), root, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (custom != null) {
                root.addView(custom);
                MNCustomViewBindCallback bind = config.getCustomViewBindCallback();
                if (bind != null) {
                    bind.onBindView(custom);
                }
            }
        }
    }

    /**
     * 相机替身的唯一入口：镜头看到的一帧画面。页面打开（相机已打开）时才识别。
     */
    public void onCameraFrame(Bitmap frame) {
        if (!cameraOpened || answered || SystemClock.uptimeMillis() < nextScanTime) {
            return;
        }
        final String text = decode(frame, hints);
        if (text == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onResult(text, false);
            }
        });
    }

    private void onResult(String text, boolean isImg) {
        if (!cameraOpened || answered) {
            return;
        }
        if (!isImg && SystemClock.uptimeMillis() < nextScanTime) {
            return;
        }
        // The list always holds exactly one text here, because ZXing's reader returns a single
        // code per image. ML Kit's barcode scanner, by contrast, can report several barcodes in
        // one image.
        ArrayList<String> results = new ArrayList<String>();
        results.add(text);
        remind(text);
        if (config.isContinuous()) {
            // 连扫：结果发到事件总线，页面保留，间隔时间内不再取结果
            nextScanTime = SystemClock.uptimeMillis() + Math.max(0, config.getScanTimeSpace());
            RxBus.getDefault().post(new RxEvent(1, isImg ? MSG_ALBUM : MSG_CAMERA, results));
        } else {
            Intent data = new Intent();
            data.putStringArrayListExtra(MNScanManager.INTENT_KEY_RESULT_SUCCESS, results);
            data.putExtra(MNScanManager.INTENT_KEY_IS_IMG, isImg);
            finishWith(MNScanManager.RESULT_SUCCESS, data);
        }
    }

    // 震动、提示音、Toast
    private void remind(String text) {
        if (config.isShowVibrate()) {
            try {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(200);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (config.isShowBeep()) {
            try {
                final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tone.release();
                    }
                }, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (config.isShowToast()) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    void openAlbum() {
        if (answered) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(intent, REQUEST_CODE_ALBUM);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_ALBUM || resultCode != RESULT_OK || data == null
                || data.getData() == null || answered) {
            return;
        }
        String text = decode(loadBitmap(data.getData()), hints);
        if (text != null) {
            onResult(text, true);
        } else {
            RxBus.getDefault().post(new RxEvent(2, MSG_ALBUM));
            if (config.isToastImgFail()) {
                Toast.makeText(this, IMG_FAIL_MSG, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 读取相册图片
    private Bitmap loadBitmap(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This only flips the flag and relabels the button; no torch is switched on or off. The
     * library's light control turns the camera flash on and off.
     */
    void setLight(boolean on) {
        lightOn = on;
        updateLightText();
    }

    boolean isLightOn() {
        return lightOn;
    }

    private void updateLightText() {
        if (lightView == null) {
            return;
        }
        String text = lightOn ? config.getLightOnText() : config.getLightOffText();
        if (TextUtils.isEmpty(text)) {
            text = lightOn ? DEFAULT_LIGHT_ON_TEXT : DEFAULT_LIGHT_OFF_TEXT;
        }
        lightView.setText(text);
    }

    void closePage() {
        finishWith(MNScanManager.RESULT_CANCEL, new Intent());
    }

    @Override
    public void onBackPressed() {
        closePage();
    }

    private void finishWith(int resultCode, Intent data) {
        if (answered) {
            return;
        }
        finish();
        answer(resultCode, data);
    }

    // 每个页面只回调一次，然后清掉静态回调
    private void answer(int resultCode, Intent data) {
        if (answered) {
            return;
        }
        answered = true;
        cameraOpened = false;
        lightOn = false;
        MNScanCallback cb = callback;
        callback = null;
        if (MNScanManager.sCallback == cb) {
            MNScanManager.sCallback = null;
        }
        if (cb != null) {
            cb.onActivityResult(resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (!answered && isFinishing()) {
            answer(MNScanManager.RESULT_CANCEL, new Intent());
        }
        cameraOpened = false;
        if (MNScanManager.sPage == this) {
            MNScanManager.sPage = null;
        }
        super.onDestroy();
    }

    static Map<DecodeHintType, Object> buildHints(int[] mlKitFormats) {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        if (mlKitFormats != null) {
            for (int value : mlKitFormats) {
                for (int i = 0; i < FORMATS.length; i++) {
                    if ((value & (1 << i)) != 0 && !formats.contains(FORMATS[i])) {
                        formats.add(FORMATS[i]);
                    }
                }
            }
        }
        if (formats.isEmpty()) {
            formats.addAll(Arrays.asList(FORMATS));
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return hints;
    }

    static String decode(Bitmap bitmap, Map<DecodeHintType, Object> hints) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(image, hints).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
