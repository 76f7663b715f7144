/*
 * Shows a Huawei scan-kit camera view under a custom overlay, set up from a JSON string extra
 * named scanOptions, and reports decoded barcodes to the caller. onCreate finds the views, lets
 * configScanOptions fill the RemoteView.Builder (formats, continuous mode, bounding box, bitmap
 * return), and only then builds the view and hooks up its callbacks. In single mode the first
 * result becomes the activity result and the activity finishes. In continuous mode each result is
 * broadcast to this package, then scanning pauses for sleep seconds. An optional Timer, sharing
 * successedInCycle and codeInCycle with the callbacks, reports cycles in which nothing was read,
 * and a photo-album path decodes a picked image.
 */
package com.syvemex.uniplugin_hwscan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CustomizedActivity extends Activity implements View.OnClickListener {
    private ImageView                   im_back, im_flashlight,im_select_potho;
    private RemoteView remoteView;
    /**
     * Parsed scanOptions extra; it is only assigned when that extra is non-empty.
     */
    private JSONObject                  scanoptions;
    private RemoteView.Builder          hwBuilder;
    private TextView tv_title, tv_scan_message;
    private View                        scan_line;
    private ImageView                   scan_area;
    private FrameLayout                 frameLayout;
    /**
     * Screen sizes in pixels, read in configScanOptions and used to centre the frame, line,
     * message and flashlight button.
     */
    int                                 mScreenWidth;
    int                                 mScreenHeight;
    /**
     * Reset to false on each configScanOptions call and set true only by
     * scanTypeOptions.scanContinue; it picks between returning a result and broadcasting it.
     */
    private boolean                     continuouslyScan;
    /**
     * Permission results with this code and a granted first entry open the image picker.
     */
    final int PHOTO_REQ_CODE = 3232;
    private boolean          showToast;
    private String           toastTitle;
    /**
     * Frame edge in dp; it is multiplied by the screen density before use.
     */
    private int              scanSize   = 240;
    final int REQUEST_CODE_PHOTO = 4372;             //访问相册请求码
    /**
     * Filled by configScanOptions only when scanType yields formats; if it stays empty, photo
     * decoding accepts all scan types.
     */
    int[]                    scanTypes  = new int[0];
    private boolean showLightBtn = false;
    /**
     * Index 0 is used when getLightStatus is true, index 1 when false.
     */
    private int[] img = new int[]{R.drawable.flashlight_off, R.drawable.flashlight_on};
    private boolean          scanResultImage   = false;
    private boolean          scanResultImageBase64 = true;
    private final String prefixStr  = "data:image/jpeg;base64,";
    /**
     * Seconds to pause continuous scanning after each result.
     */
    private int              sleep = 1;
    /**
     * Seconds for one sweep of the scan line in one direction.
     */
    private int              lineAnimationDuration = 3;
    private boolean          promptTone = false;      //扫描音，默认关闭
    private int              periodicTimeInterval = 10000;  //读码间隔时间，默认10s
    private boolean          openPeriodicReminder = false;  //打开周期内未扫描回调提醒，默认关闭
    /**
     * Written by the scan callbacks and read by the Timer thread to decide whether a cycle had a
     * read.
     */
    private boolean          successedInCycle = false;      //判断一个周期内有没有读码,默认false
    private int              codeInCycle = -1;              //一个周期内的错误码，-1为未产生错误

    /**
     * Runs the delayed resume of continuous scanning; its queue is cleared in onDestroy so no
     * resume runs after teardown.
     */
    Handler handler  = new Handler();
    /**
     * Nulled by stopTimer and recreated by startTimer, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    Timer   timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before findViewById, and configScanOptions then writes to
        // these views.
        setContentView(R.layout.activity_customized);


        im_back = findViewById(R.id.image_back);
        tv_title = findViewById(R.id.tv_title);
        im_flashlight = findViewById(R.id.im_flashlight);
        scan_area = findViewById(R.id.scan_frame);
        tv_scan_message = findViewById(R.id.tv_scan_message);
        im_select_potho = findViewById(R.id.im_select_potho);
        scan_line = findViewById(R.id.view_scan_line);

        // Back arrow and title both close the scanner.
        im_back.setOnClickListener(this);
        tv_title.setOnClickListener(this);
        im_select_potho.setOnClickListener(this);
        im_flashlight.setOnClickListener(this);
        // Must run before build, because the builder's format, continuous mode and bounding box
        // are fixed when the RemoteView is built.
        configScanOptions();
        remoteView = hwBuilder.build();
        // The flashlight button appears only when the kit reports the light is useful and
        // showLight was requested.
        remoteView.setOnLightVisibleCallback(aBoolean -> {
            if (aBoolean&&showLightBtn) {
            im_flashlight.setVisibility(View.VISIBLE);
            }
        });
        HWScanUtils.initMediaPlayer(this);   //初始化播音器
        remoteView.setOnResultCallback(hmsScans -> {
            // An empty result array is ignored and scanning continues.
            if (hmsScans.length > 0) {
                // Marks this cycle as successful and stops the reminder timer until the next cycle
                // starts.
                successedInCycle = true; //成功读码，设置标志位为true
                stopTimer(); //暂停计时器，等待启动
                HWScanUtils.startMediaPlayer(promptTone);   //扫描成功提示声
                // Only the first decoded code is used, even when several are found.
                HmsScan scan = hmsScans[0];
                // Broadcast used in continuous mode; setPackage keeps it within this app.
                Intent  customIntent = new Intent(HWScanModule.MyReceiver.ACTION);
                customIntent.setPackage(getPackageName());
                Intent intent = new Intent();
                intent.putExtra("result", scan.getOriginalValue());

                JSONObject json = FileUtils.parseResult(scan);
                if (scan.getOriginalBitmap() != null) {
                    // The image is kept only for single scans with scanResultImage on;
                    // enableReturnBitmap in configScanOptions makes originalBitmap available.
                    if (!continuouslyScan && scanResultImage) {
                        if (scanResultImageBase64)
                            ScanSizeConfig.customScanImageResultBase64 = prefixStr + HWScanUtils.bitmapToBase64(scan.originalBitmap);
                        else
                            ScanSizeConfig.customScanImageResultBase64 = "";
                        String filePath;
                        if (scanoptions.containsKey("filePath") && !TextUtils.isEmpty(scanoptions.getString("filePath"))) {
                            filePath = scanoptions.getString("filePath");
                            filePath = FileUtils.getPicturePathSec(scan.originalBitmap, filePath);
                            intent.putExtra("pothoPath", "file://" + filePath);
                            customIntent.putExtra("pothoPath", "file://" + filePath);
                        } else {
                            filePath = FileUtils.getPicturePathSec(scan.originalBitmap, this.getFilesDir().getAbsolutePath());
                            intent.putExtra("pothoPath", "file://" + filePath);
                            customIntent.putExtra("pothoPath", "file://" + filePath);
                        }
                    }
                }
                // Single mode returns the value plus the parsed code data and ends the activity.
                if (!continuouslyScan) {
                    intent.putExtra("codeTypeData", json.toJSONString());
                    this.setResult(Activity.RESULT_OK, intent);
                    this.finish();
                } else {
                    //持续扫描的处理
                    Log.d("TAG", "原生打印扫描结果: " + scan.getOriginalValue());
                    customIntent.putExtra("result", scan.getOriginalValue());
                    customIntent.putExtra("codeTypeData", json.toJSONString());
                    this.sendBroadcast(customIntent);
                    // Shows the decoded value, or toastTitle in its place when that is set.
                    if (showToast) {
                        String text = scan.getOriginalValue();
                        if (!TextUtils.isEmpty(toastTitle)) {
                            text = toastTitle;
                        }
                        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    // With the default sleep of 1, scanning resumes 1000 ms later, the flags are
                    // cleared and a new reminder cycle begins.
                    remoteView.pauseContinuouslyScan();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            remoteView.resumeContinuouslyScan();
                            successedInCycle = false; //重置标志位
                            codeInCycle = -1;
                            restartTimer(); //启动检测重新开始计时
                        }
                    }, sleep * 1000);
                }
            }
        });
        // Stores the error for the current cycle so a later timer report carries it, then restarts
        // the cycle and reports the failure right away.
        remoteView.setOnErrorCallback(new OnErrorCallback() {
            @Override
            public void onError(int errorCode) {
                codeInCycle = errorCode;
                restartTimer();
                scanErrorWithCode(errorCode, "扫码失败");
            }
        });
        // 显示 view
        remoteView.onCreate(savedInstanceState);

        frameLayout = findViewById(R.id.custom_view);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The camera view fills the container; the overlay views come from the layout.
        frameLayout.addView(remoteView, layoutParams);
    }

    private void configScanOptions() {
        // Single scan is the default unless scanContinue turns continuous mode on below.
        continuouslyScan = false;
        if (hwBuilder == null) {
            hwBuilder = new RemoteView.Builder();
        }
        hwBuilder.setContext(this);
        hwBuilder.enableReturnBitmap();

        Intent intent = getIntent();
        if (!TextUtils.isEmpty(intent.getStringExtra("scanOptions"))) {
            scanoptions = JSON.parseObject(intent.getStringExtra("scanOptions"));
        }

        //设置扫描类型
        int[] scanTypes = new int[0];
        // One converted format goes to setFormat alone; several go in as the first plus the whole
        // array, so [A,B] becomes setFormat(A, [A,B]).
        if (scanoptions.containsKey("scanType")) {
            scanTypes = HWScanUtils.scanTypeConversion(scanoptions.getJSONArray("scanType"));
        }
        if (scanTypes.length > 0) {
            if (scanTypes.length == 1) {
                hwBuilder.setFormat(scanTypes[0]);
            } else {
                hwBuilder.setFormat(scanTypes[0], scanTypes);
            }
            this.scanTypes = scanTypes;
        } else {
            hwBuilder.setFormat(HmsScan.ALL_SCAN_TYPE);
        }

        if (scanoptions.containsKey("promptTone")){
            this.promptTone = scanoptions.getBooleanValue("promptTone");
        }
        //如果openPeriodicReminder为true
        if (scanoptions.containsKey("openPeriodicReminder")) {
            this.openPeriodicReminder = scanoptions.getBooleanValue("openPeriodicReminder");
            if (scanoptions.containsKey("periodicTimeInterval")) {
                this.periodicTimeInterval = scanoptions.getIntValue("periodicTimeInterval") * 1000;
            }
        }

        if (scanoptions.containsKey("scanResultImage")) {
            if (scanoptions.getBooleanValue("scanResultImage")) {
                scanResultImage = true;
            } else
                scanResultImage = false;
        }

        if (scanoptions.containsKey("scanResultImageBase64")) {
            scanResultImageBase64 = scanoptions.getBooleanValue("scanResultImageBase64");
        }

        // Every option below, including the bounding box and continuous mode, applies only when
        // scanTypeOptions is present.
        if (scanoptions.containsKey("scanTypeOptions")) {

            JSONObject options = scanoptions.getJSONObject("scanTypeOptions");
            // Zero or negative sleep and animation values are ignored, so the defaults of 1 and 3
            // seconds stay.
            if (options.containsKey("sleep")) {
                if (options.getIntValue("sleep") > 0) {
                    sleep = options.getIntValue("sleep");
                }
            }
            if (options.containsKey("lineAnimationDuration")) {
                if (options.getIntValue("lineAnimationDuration") > 0) {
                    lineAnimationDuration = options.getIntValue("lineAnimationDuration");
                }
            }
            if (options.containsKey("scanContinue")) {
                if (options.getBooleanValue("scanContinue")) {
                    continuouslyScan = true;
                    hwBuilder.setContinuouslyScan(true);
                } else {
                    hwBuilder.setContinuouslyScan(false);
                }

            } else {
                hwBuilder.setContinuouslyScan(false);
            }

            if (options.containsKey("scanTitle")) {
                tv_title.setVisibility(View.VISIBLE);
                String scanTitle = options.getString("scanTitle");
                tv_title.setText(scanTitle);
            }

            if (options.containsKey("showPhotoAlbum")) {
                if (options.getBooleanValue("showPhotoAlbum")) {
                    im_select_potho.setVisibility(View.VISIBLE);
                }else{
                    im_select_potho.setVisibility(View.GONE);
                }
            } else {
                im_select_potho.setVisibility(View.GONE);
            }

            // showLightBtn is set true only here, which gates the light callback in onCreate.
            if (options.containsKey("showLight")) {
                if (options.getBooleanValue("showLight")) {
                    showLightBtn = true;
                    im_flashlight.setVisibility(View.VISIBLE);
                }else{
                    im_flashlight.setVisibility(View.GONE);
                }
            } else {
                im_flashlight.setVisibility(View.GONE);
            }

            if (options.containsKey("scanFrameSize")) {
                scanSize = options.getIntValue("scanFrameSize");
            }

            // Example at density 3 on a 1080x2340 screen with scanSize 240: size 720, margedTop
            // 90, box left 180, right 900, top 720, bottom 1440, so decoding is limited to a
            // square raised 30 dp from centre.
            float density = getResources().getDisplayMetrics().density;
            mScreenWidth = getResources().getDisplayMetrics().widthPixels;
            mScreenHeight = getResources().getDisplayMetrics().heightPixels;
            int size = (int) (scanSize * density);
            int margedTop = dip2px(30);
            Rect rect = new Rect();
            rect.left = mScreenWidth / 2 - size / 2;
            rect.right = mScreenWidth / 2 + size / 2;
            rect.top = mScreenHeight / 2 - size / 2 - margedTop;
            rect.bottom = mScreenHeight / 2 + size / 2 - margedTop;
            hwBuilder.setBoundingBox(rect);

            if (options.containsKey("showLine")) {
                if (options.getBooleanValue("showLine")) {
                    scan_line.setVisibility(View.VISIBLE);
                    // The line is 6 dp narrower than the frame and starts 2 dp below its top edge.
                    RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) scan_line.getLayoutParams();
                    linearParams.width = size - dip2px(6);
                    linearParams.topMargin = mScreenHeight / 2 - size / 2 + dip2px(2) - margedTop;
                    scan_line.setLayoutParams(linearParams);
                    // The line travels the frame height less 4 dp, so it stays inside the frame.
                    TranslateAnimation mAnimation = initAnimation(size - dip2px(4));
                    scan_line.setAnimation(mAnimation);
                    mAnimation.start();
                }else{
                    scan_line.setVisibility(View.GONE);
                }
            } else {
                scan_line.setVisibility(View.GONE);
            }
            if (options.containsKey("scanLineColor")) {
                if (!TextUtils.isEmpty(options.getString("scanLineColor"))) {
                    scan_line.setBackgroundColor(Color.parseColor(options.getString("scanLineColor")));
                }
            }
            // The flashlight button sits 15 dp below the frame's bottom edge.
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) im_flashlight.getLayoutParams();
            layoutParams3.topMargin = mScreenHeight / 2 + size / 2 + dip2px(15) - margedTop;
            im_flashlight.setLayoutParams(layoutParams3);

            if (options.containsKey("showScanFrame")) {
                if (options.getBooleanValue("showScanFrame")) {
                    scan_area.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) scan_area.getLayoutParams();
                    layoutParams2.width = size;
                    layoutParams2.height = size;
                    // dip2px(30) here equals margedTop, so the frame lines up with the bounding
                    // box.
                    layoutParams2.topMargin = mScreenHeight / 2 - size / 2 - dip2px(30);
                    scan_area.setLayoutParams(layoutParams2);
                    // mutate gives this view its own drawable state, so colour changes do not
                    // reach other users of the same resource.
                    GradientDrawable myGrad = (GradientDrawable) this.getDrawable(R.drawable.alartview_color).mutate();
                    if (options.containsKey("scanFrameStrokeColor")) {
                        if (!TextUtils.isEmpty(options.getString("scanFrameStrokeColor"))) {
                            myGrad.setStroke(dip2px(3), Color.parseColor(options.getString("scanFrameStrokeColor")));
                        }
                    }
                    if (options.containsKey("scanFrameBackgroudColor")) {
                        if (!TextUtils.isEmpty(options.getString("scanFrameBackgroudColor"))) {
                            myGrad.setColor(Color.parseColor(options.getString("scanFrameBackgroudColor")));
                        }
                    }
                    if (options.containsKey("scanFrameRoundedCorner")) {
                        // GradientDrawable takes the radius in pixels, and the value is passed
                        // without density scaling.
                        myGrad.setCornerRadius(options.getIntValue("scanFrameRoundedCorner"));
                    }
                    scan_area.setBackground(myGrad);

                    // The message is placed 28 dp above the frame and only when the frame itself
                    // is shown.
                    if (options.containsKey("showScanMessage")) {
                        if (options.getBooleanValue("showScanMessage")) {
                            tv_scan_message.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) tv_scan_message.getLayoutParams();
                            linearParams.topMargin = mScreenHeight / 2 - size / 2 - dip2px(28) - margedTop;
                            if (options.containsKey("scanMessage")) {
                                tv_scan_message.setText(options.getString("scanMessage"));
                            }
                        }
                    }
                }
            }
            // Toasts are shown only for continuous scan results.
            if (options.containsKey("showToast")) {
                if (options.getBooleanValue("showToast")) {
                    showToast = true;
                } else
                    showToast = false;
            } else {
                showToast = false;
            }
            if (options.containsKey("toastTitle")) {
                if (!TextUtils.isEmpty(options.getString("toastTitle"))) {
                    toastTitle = options.getString("toastTitle");
                } else {
                    toastTitle = "";
                }
            } else {
                toastTitle = "";
            }
        }
    }

    //扫码功能调用失败位置
    private void scanErrorWithCode(int code, String errorMsg) {
        // In single mode the error becomes the pending result but the activity stays open; in
        // continuous mode it is broadcast. The Timer task also calls this from its own thread.
        if (!continuouslyScan) {
            Intent intent = new Intent();
            intent.putExtra("result", "");
            intent.putExtra("code", code);
            intent.putExtra("errorMsg", errorMsg);
            this.setResult(Activity.RESULT_OK, intent);
        } else {
            //持续扫描的处理
            Intent intent = new Intent(HWScanModule.MyReceiver.ACTION);
            intent.setPackage(getPackageName());
            intent.putExtra("result", "");
            intent.putExtra("code", code);
            intent.putExtra("errorMsg", errorMsg);
            this.sendBroadcast(intent);
        }
    }

    //开启新的计时器
    private void startTimer() {
        // Does nothing when reminders are off. Otherwise it fires first after one interval, then
        // every interval, reporting codeInCycle, which is -1 if no error occurred, whenever no
        // code was read.
        if (!openPeriodicReminder) {
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!successedInCycle) {
                    scanErrorWithCode(codeInCycle, "周期内未扫到码");
                }
            }
        }, periodicTimeInterval, periodicTimeInterval);
    }

    //重启计时器
    private void restartTimer() {
        // Cancelling first keeps at most one reminder schedule running.
        if (!openPeriodicReminder) {
            return;
        }
        stopTimer();
        startTimer();
    }

    //结束计时器
    private void stopTimer() {
        // Nulling the field lets startTimer create a fresh Timer next time.
        if (timer != null) {
            timer.cancel();
            timer =null;
        }
    }

    //设置线动画的接口
    private TranslateAnimation initAnimation(float size) {
        // Moves the line from 0 to size pixels down and back, with each direction taking
        // lineAnimationDuration seconds (3000 ms by default), and repeats almost endlessly.
        TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, size);
        mAnimation.setDuration(lineAnimationDuration * 1000);
        mAnimation.setRepeatCount(Integer.MAX_VALUE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setInterpolator(new LinearInterpolator());
        return mAnimation;

    }

    /**
     * Rounds to the nearest dp, e.g. 100 px at density 2.75 gives 36.
     */
    public int px2dip(float pxValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Rounds to the nearest pixel, e.g. 30 dp at density 3 gives 90.
     */
    public int dip2px(float dipValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The reminder starts here and stops in onPause, and the RemoteView receives each
        // lifecycle call it needs to drive the camera.
        startTimer();
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
        if (remoteView != null) {
            remoteView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (remoteView != null) {
            remoteView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending delayed resumes are dropped so none touches the destroyed view.
        if (remoteView != null) {
            remoteView.onDestroy();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        stopTimer(); //推出的时候销毁计时器
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_back || view.getId() == R.id.tv_title) {
            stopTimer();
            finish();
        }else if (view.getId() == R.id.im_select_potho){
            toImagePicker();
        }else if (view.getId() == R.id.im_flashlight){
            if (remoteView != null) {
                remoteView.switchLight();
                // Reads the state after toggling to choose the icon.
                int code = remoteView.getLightStatus() ? 0 : 1;
                im_flashlight.setImageResource(img[code]);
            }
        }
    }



    private void toImagePicker() {
        // Results come back in onActivityResult under REQUEST_CODE_PHOTO.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PHOTO_REQ_CODE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toImagePicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the picker is cancelled, and then nothing happens.
        if (requestCode == REQUEST_CODE_PHOTO && data != null) {
            Bitmap mBitmap = null;
            try {
                // 获取bitmap
                mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());

                HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
                // Photo mode decodes a still image with the same formats as the camera, or all
                // types if none were set.
                creator.setPhotoMode(true);
                if (scanTypes.length > 0) {
                    if (scanTypes.length == 1) {
                        creator.setHmsScanTypes(scanTypes[0]);
                    } else {
                        creator.setHmsScanTypes(scanTypes[0], scanTypes);
                    }
                } else {
                    creator.setHmsScanTypes(HmsScan.ALL_SCAN_TYPE);
                }
                HmsScanAnalyzerOptions options = creator.create();
                HmsScan hmsScan[] = ScanUtil.decodeWithBitmap(this, mBitmap, options);

                // With no code found nothing is returned and the scanner stays open.
                if (hmsScan.length > 0) {
                    HmsScan scan = hmsScan[0];
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", scan.getOriginalValue());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            } catch (IOException e) {
                e.printStackTrace();
                scanErrorWithCode(-1, "图片读取失败");
            }
        }
    }

}
