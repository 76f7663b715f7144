/*
 * Exposes barcode generation, scanning and file deletion to uni-app JavaScript through annotated
 * methods, each of which answers through a kept-alive callback. hwScan stores the caller's
 * callback and scanOptions in fields and checks camera permission, plus image-read permission when
 * the album option is set. It then either calls toScanPage directly or requests permissions, and
 * onRequestPermissionsResult resumes the same path. toScanPage picks a mode from
 * scanOptions.scanMode and either starts an activity under that mode's request code or decodes a
 * Base64 image inline. Results come back through onActivityResult, keyed by request code, or
 * through the MyReceiver broadcast, and all of them go to the stored mCallback.
 */
package com.syvemex.uniplugin_hwscan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;

public class HWScanModule extends UniModule {

    private final String TAG = "HWScanModule";
    /**
     * Request code for the built-in default-mode scan screen; onActivityResult matches it without
     * checking resultCode.
     */
    private final int REQUEST_CODE_SCAN = 100;
    /**
     * Shared request code for every permission prompt that hwScan makes;
     * onRequestPermissionsResult acts only on this code.
     */
    final int CAMERA_REQ_CODE = 2231;
    int PERMISSIONS_LENGTH = 1;
    /**
     * Request code for CustomizedActivity; its result is used only when resultCode is RESULT_OK
     * and data is present.
     */
    final int CUSTOMIZED_SCAN = 4373;
    /**
     * Request code for MulitiprocessorActivity, handled under the same RESULT_OK and non-null data
     * conditions.
     */
    public final int MULTIPROCESSOR_SCAN = 4374;
    /**
     * Request code for the system image picker used in BitmapMode.
     */
    final int BITMAP_SCAN = 4375;
    /**
     * Prepended to generated code images so the JS side receives a ready-to-use JPEG data URI.
     */
    private final String prefixStr = "data:image/jpeg;base64,";
    /**
     * Callback of the most recent hwScan call; every scan result path, including MyReceiver,
     * reports here, so a new hwScan call redirects results from any scan still open.
     */
    private UniJSCallback mCallback;
    /**
     * Created and registered on the first customized-mode scan only, then kept until
     * onActivityDestroy unregisters it.
     */
    private MyReceiver receiver;
    /**
     * Built lazily and reused across default-mode scans; each call sets the scan types again
     * before create().
     */
    private HmsScanAnalyzerOptions.Creator creator;
    /**
     * Options of the last hwScan call, or null; toScanPage and onActivityResult both read it.
     */
    private JSONObject scanOptions;

    /**
     * Builds a barcode image and returns it in "photo" with msg "success". Fields are checked in
     * order (width and height, then content, then codeType), and the first missing one yields only
     * a msg.
     */
    @UniJSMethod(uiThread = true)
    public void generatingCode(JSONObject option, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        if (option.containsKey("width") && option.containsKey("height")) {
            if (option.containsKey("content") && !TextUtils.isEmpty(option.getString("content"))) {
                if (option.containsKey("codeType") && !TextUtils.isEmpty(option.getString("codeType"))) {
                    String content = option.getString("content");
                    int width = option.getIntValue("width");
                    int height = option.getIntValue("height");
                    // Names not known to searchCodeTypeWithStr come back as -500; a
                    // WriterException from buildBitmap is reported as a failure msg.
                    int codeType = HWScanUtils.searchCodeTypeWithStr(option.getString("codeType"));
                    try {
                        Bitmap bitmap = ScanUtil.buildBitmap(content, codeType, width, height, null);
                        String CreateCodeData = HWScanUtils.bitmapToBase64(bitmap);
                        // The prefix names JPEG because bitmapToBase64 compresses to JPEG.
                        CreateCodeData = prefixStr + CreateCodeData;
                        result.put("msg", "success");
                        result.put("photo", CreateCodeData);
                        callback.invokeAndKeepAlive(result);
                    } catch (WriterException e) {
                        e.printStackTrace();
                        result.put("msg", "生成码失败");
                        callback.invokeAndKeepAlive(result);
                    }

                } else {
                    result.put("msg", "codeType不能为空");
                    callback.invokeAndKeepAlive(result);
                }

            } else {
                result.put("msg", "content不能为空");
                callback.invokeAndKeepAlive(result);
            }
        } else {
            result.put("msg", "请传入生成码的宽高");
            callback.invokeAndKeepAlive(result);
        }
    }

    /**
     * 扫码
     *
     * @param options  扫码参数
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void hwScan(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "hwScan: " + options);
        // Every later result of this scan, in any mode, goes to this callback.
        mCallback = callback;
        // Without scanOptions the permission check still runs, but toScanPage then does nothing.
        if (options != null && options.containsKey("scanOptions")) {
            scanOptions = options.getJSONObject("scanOptions");
        } else {
            scanOptions = null;
        }
        Boolean showPhotoAlbum = false;
        int length = 1;//默认就1个权限
        // The extra image-read permission is needed only when scanTypeOptions.showPhotoAlbum is
        // true; otherwise only the camera is required.
        if (scanOptions != null && scanOptions.containsKey("scanTypeOptions")) {
            JSONObject scanTypeOptions = scanOptions.getJSONObject("scanTypeOptions");
            if (scanTypeOptions.containsKey("showPhotoAlbum") && scanTypeOptions.getBooleanValue("showPhotoAlbum")) {
                showPhotoAlbum = true;
                length = 2;
                PERMISSIONS_LENGTH = length;
            }
        }
        // The uni-app instance context must be an Activity, or this cast throws
        // ClassCastException.
        Activity activity = ((Activity) mUniSDKInstance.getContext());
        if (showPhotoAlbum) {//判断相机权限和读取相册权限
            Boolean cameraP = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            // From Android 13 (API 33) images are read under READ_MEDIA_IMAGES; earlier versions
            // use READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Boolean readMediaP = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
                if (cameraP && readMediaP) {
                    toScanPage();
                } else {
                    // If either permission is missing, both are requested, with the camera first,
                    // and the answer comes back to onRequestPermissionsResult.
                    PermissionControler.requestPermissions(activity, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_MEDIA_IMAGES
                    }, CAMERA_REQ_CODE);
                }
            } else {
                Boolean readP = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (cameraP && readP) {
                    toScanPage();
                } else {
                    PermissionControler.requestPermissions(activity, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, CAMERA_REQ_CODE);
                }
            }
        } else {
            Boolean isHas = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (isHas) {
                toScanPage();
            } else {
                PermissionControler.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQ_CODE);
            }
        }

    }

    /**
     * Shows msg as a short toast centred on screen.
     */
    @UniJSMethod(uiThread = true)
    public void showToast(String msg) {
        Toast toast = Toast.makeText(mUniSDKInstance.getContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Dispatches on requestCode and turns the returned Intent into a JSON object for mCallback;
     * the branches test independent codes, so at most one of them matches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN) {
            // A default scan that returns no data sends nothing to the callback.
            if (data == null) {
                return;
            }
            // Plays the tone and vibration that toScanPage prepared, before the result is read.
            boolean promptTone = false;
            if (scanOptions.containsKey("promptTone") && scanOptions.getBooleanValue("promptTone")) {
                promptTone = scanOptions.getBooleanValue("promptTone");
                HWScanUtils.startMediaPlayer(promptTone);
            }
            // The scan kit returns the decoded code as a parcelable under ScanUtil.RESULT; only
            // its original value is forwarded.
            HmsScan obj = data.getParcelableExtra(ScanUtil.RESULT);
            if (obj != null) {
                JSONObject ret = new JSONObject();
                ret.put("result", obj.getOriginalValue());
                mCallback.invokeAndKeepAlive(ret);
            }
        }
        // Custom-mode results carry the text, an optional image path and optional code-type JSON.
        if (requestCode == CUSTOMIZED_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            JSONObject result = new JSONObject();
            result.put("result", data.getStringExtra("result"));
            if (!TextUtils.isEmpty(data.getStringExtra("pothoPath"))) {
                result.put("pothoPath", data.getStringExtra("pothoPath") == null ? "" : data.getStringExtra("pothoPath"));
                // The image comes through the static ScanSizeConfig field instead of the Intent,
                // and it is cleared after one read so a later scan cannot return it again.
                result.put("photo", ScanSizeConfig.customScanImageResultBase64);
                ScanSizeConfig.customScanImageResultBase64 = "";//清除掉之前的二维码数据
            }
            if (data.getStringExtra("codeTypeData") != null && !TextUtils.isEmpty(data.getStringExtra("codeTypeData"))) {
                // codeTypeData arrives as a JSON string and is parsed so JS receives an object.
                JSONObject codeTypeData = JSONObject.parseObject(data.getStringExtra("codeTypeData"));
                result.put("codeTypeData", codeTypeData);
            }
            mCallback.invokeAndKeepAlive(result);
        }
        if (requestCode == MULTIPROCESSOR_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            JSONObject result = new JSONObject();
            // The "list" flag tells whether "result" holds a string list or a single string.
            boolean list = data.getBooleanExtra("list", false);
            if (list) {
                Log.d(TAG, "onActivityResult: " + data.getStringArrayListExtra("result"));
                result.put("result", data.getStringArrayListExtra("result"));
            } else {
                result.put("result", data.getStringExtra("result"));
            }
            mCallback.invokeAndKeepAlive(result);
        }
        //识别本地图片二维码
        if (requestCode == BITMAP_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            // This builder is local and does not touch the creator field used by default mode.
            HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
            int[] arr = new int[]{};
            if (scanOptions.containsKey("scanType")) {
                JSONArray scanType = scanOptions.getJSONArray("scanType");//识别的编码
                arr = HWScanUtils.scanTypeConversion(scanType);
            }
            // A missing or empty scanType falls back to all formats; otherwise the first converted
            // type is primary and the whole array is passed as extras.
            if (arr.length > 0) {
                creator.setHmsScanTypes(arr[0], arr);
            } else {
                creator.setHmsScanTypes(HmsScan.ALL_SCAN_TYPE);
            }
            try {
                // Loads the picked image from its content Uri; an IOException is reported as an
                // empty result with an error message.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mUniSDKInstance.getContext().getContentResolver(), data.getData());
                HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(mUniSDKInstance.getContext(), bitmap, creator.setPhotoMode(true).create());
                // Only the first decoded code is returned; if nothing is found, no callback is
                // made.
                if (hmsScans != null && hmsScans.length > 0 && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                    JSONObject ret = new JSONObject();
                    ret.put("result", hmsScans[0].getOriginalValue());
                    mCallback.invokeAndKeepAlive(ret);
                }
            } catch (IOException e) {
                e.printStackTrace();
                JSONObject ret = new JSONObject();
                ret.put("result", "");
                ret.put("errorMsg", "图片读取失败");
                mCallback.invokeAndKeepAlive(ret);
            }
        }
    }

    /**
     * Only grantResults[0] is examined, and it is the camera in every request hwScan makes; on
     * denial no callback is made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQ_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toScanPage();
            }
        }
    }

    /**
     * 去扫码页面
     */
    private void toScanPage() {
        if (scanOptions != null) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // scanMode must be present whenever scanOptions is, because getString returns null and
            // equals would then throw.
            if (scanOptions.getString("scanMode").equals("defaultMode")) {//传入的是默认模式
                // Prepared here so that onActivityResult can play the tone when the default scan
                // returns.
                if (scanOptions.containsKey("promptTone") && scanOptions.getBooleanValue("promptTone")) {
                    HWScanUtils.initMediaPlayer(activity);
                }
                if (creator == null)
                    creator = new HmsScanAnalyzerOptions.Creator();

                int[] arr = new int[]{};
                if (scanOptions.containsKey("scanType")) {
                    JSONArray scanType = scanOptions.getJSONArray("scanType");//识别的编码
                    arr = HWScanUtils.scanTypeConversion(scanType);
                }
                if (arr.length > 0) {
                    // One type is passed alone; with several, the first is also given as the
                    // primary argument, for example [CODE128, QR] becomes (CODE128, [CODE128,
                    // QR]).
                    if (arr.length == 1) {
                        creator.setHmsScanTypes(arr[0]);
                    } else {
                        creator.setHmsScanTypes(arr[0], arr);
                    }
                } else {
                    creator.setHmsScanTypes(HmsScan.ALL_SCAN_TYPE);
                }
                // The options built here go to startScan, whose result returns under
                // REQUEST_CODE_SCAN.
                HmsScanAnalyzerOptions options = creator.setViewType(1).create();

                ScanUtil.startScan(activity, REQUEST_CODE_SCAN, options);
            } else if (scanOptions.getString("scanMode").equals("customizedMode")) {//自定义模式
                // Registered once and kept for later customized scans; results from
                // CustomizedActivity can arrive both here and through onActivityResult.
                if (receiver == null) {
                    receiver = new MyReceiver();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//当你的SDK版本不低于26时
                        try {
                            // Registration errors are only logged, and the scan activity is still
                            // started below.
                            activity.registerReceiver(receiver, new IntentFilter(receiver.ACTION), Context.RECEIVER_EXPORTED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {//当你的SDK版本低于26时
                        try {
                            activity.registerReceiver(receiver, new IntentFilter(receiver.ACTION));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                Intent intent = new Intent();
                // The options travel as a JSON string extra for the scan activity to read.
                intent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                intent.setClass(mUniSDKInstance.getContext(), CustomizedActivity.class);
                activity.startActivityForResult(intent, CUSTOMIZED_SCAN);
            } else if (scanOptions.getString("scanMode").equals("multiProcessorMode")) {//多识别模式
                Intent intent = new Intent();
                intent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                intent.putExtra("mode", 3);
                intent.setClass(mUniSDKInstance.getContext(), MulitiprocessorActivity.class);
                activity.startActivityForResult(intent, MULTIPROCESSOR_SCAN);
            } else if (scanOptions.getString("scanMode").equals("BitmapMode")) {//调用系统相册
                // Opens the system picker filtered to images; the chosen Uri returns under
                // BITMAP_SCAN.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                activity.startActivityForResult(intent, BITMAP_SCAN);
            } else if (scanOptions.getString("scanMode").equals("Base64")) {//调用base64图片
                // Decodes synchronously on the calling thread, using all formats whatever scanType
                // says; base64ToBitmap strips a data URI prefix first.
                String base64 = scanOptions.getString("pictureBase64");
                Log.d(TAG, "onRequestPermissionsResult: " + base64 + scanOptions);
                HmsScanAnalyzerOptions creator = new HmsScanAnalyzerOptions.Creator()
                        .setHmsScanTypes(HmsScan.ALL_SCAN_TYPE)
                        .setPhotoMode(true)  //设置为图片识别模式
                        .create();
                Bitmap bitmap = HWScanUtils.base64ToBitmap(base64);
                //调用图片识别接口
                HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(activity, bitmap, creator);
                // As in album mode, only the first code is sent, and nothing is sent when none is
                // found.
                if (hmsScans != null && hmsScans.length > 0 && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                    JSONObject ret = new JSONObject();
                    ret.put("result", hmsScans[0].getOriginalValue());
                    mCallback.invokeAndKeepAlive(ret);
                }
            }
        }

    }

    /**
     * 启用广播接受器
     */
    public class MyReceiver extends BroadcastReceiver {
        /**
         * Action string the receiver filters on; a sender must use exactly this value.
         */
        public static final String ACTION = "com.syvemex.uniplugin_hwscan.HWScanModule.MyReceiver";

        /**
         * An empty result is treated as failure and forwards the "code" extra (default -1) and
         * errorMsg. Otherwise it sends the result with an optional parsed codeTypeData and image
         * path.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");//结果是否为空
            // Broadcasts that arrive before any hwScan call are dropped.
            if (mCallback != null) {
                if (TextUtils.isEmpty(result)) {
                    JSONObject ret = new JSONObject();
                    ret.put("result", result);
                    ret.put("errCode", intent.getIntExtra("code", -1));
                    ret.put("errorMsg", intent.getStringExtra("errorMsg"));
                    mCallback.invokeAndKeepAlive(ret);
                } else {
                    JSONObject ret = new JSONObject();
                    ret.put("result", result);
                    if (intent.getStringExtra("codeTypeData") != null && !TextUtils.isEmpty(intent.getStringExtra("codeTypeData"))) {
                        JSONObject codeTypeData = JSONObject.parseObject(intent.getStringExtra("codeTypeData"));
                        ret.put("codeTypeData", codeTypeData);
                    }
                    if (intent.getStringExtra("pothoPath") != null && !TextUtils.isEmpty(intent.getStringExtra("pothoPath"))) {
                        ret.put("pothoPath", intent.getStringExtra("pothoPath"));
                    }
                    mCallback.invokeAndKeepAlive(ret);
                }
            }
        }
    }

    /**
     * 清除路径对应的文件
     * @param filePath 文件路径
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void clearCacheWithFilePath(String filePath, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        if (filePath != null && !TextUtils.isEmpty(filePath)) {
            if(filePath.contains("file://")){
                filePath = filePath.substring(7,filePath.length());
            }
            // True only if the file existed and was deleted; a null or empty path returns false
            // without touching the disk.
            boolean deleted = new File(filePath).delete();
            Log.d(TAG, "clearCacheWithFilePath: " + filePath);
            Log.d(TAG, "结果: " + deleted);
            result.put("result", deleted);
        } else {
            result.put("result", false);
        }
        callback.invokeAndKeepAlive(result);
    }

    /**
     * Unregisters the receiver registered in customized mode before the parent cleanup runs.
     */
    @Override
    public void onActivityDestroy() {
        if (receiver != null) {
            ((Activity) mUniSDKInstance.getContext()).unregisterReceiver(receiver);//销毁广播
        }
        super.onActivityDestroy();
    }
}
