/*
 * Hosts the camera scanner in a fragment. onCreate builds the scan view from the static
 * ScanSizeConfig settings and wires its result and flash-visibility callbacks. onViewCreated then
 * adds that view to the layout and sizes the frame and the animated line, and the lifecycle
 * overrides forward each event to the view. Each decoded code, whether from the camera or from a
 * picked gallery image, is packed into a JSON object with code, data and path keys and passed to
 * the registered OnLightListener. onCreate must run before onViewCreated, because the view added
 * there is built in onCreate.
 */
package com.syvemex.uniplugin_hwscan;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.IOException;
import java.util.List;

public class HWSanFragment extends Fragment {
    /**
     * Request code for the gallery pick; onActivityResult decodes only results that carry this
     * code.
     */
    final int REQUEST_CODE_PHOTO = 0x1113;

    private final String TAG = "HWSanFragment";

    /**
     * Index 0 is the flash-on icon and index 1 the flash-off icon; the click handler picks one
     * from the light state read before toggling.
     */
    private int[] img = {R.drawable.flashlight_on, R.drawable.flashlight_off};

    private RemoteView remoteView;
    private FrameLayout frameLayout;

    private ImageView flush_btn;
    private View view_line;

    private Context mContext;
    private List<Integer> scanTypes;

    /**
     * Read in onCreate to set the builder's continuous mode, and again after every result to
     * decide whether to pause scanning.
     */
    private boolean continuou = true;
    // 连续扫描间隔时间（秒）
    private int sleepTime = ScanSizeConfig.sleepTime;
    // 监听扫码监听
    private OnLightListener mOnLightListener;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment; fields
     * then keep their defaults.
     */
    public HWSanFragment() {
    }

    public HWSanFragment(Context context) {
        this.mContext = context;
        Log.d(TAG, "onCreateView: onCreate0");
    }

    // 控制是否连续扫码
    public void setContinuou(boolean continuou) {
        // This reaches the builder only if it is set before onCreate; later changes only decide
        // whether each result pauses scanning.
        this.continuou = continuou;
    }

    // 添加获取间隔时间的方法
    public int getSleepTime() {
        return sleepTime;
    }

    public boolean getContinuou() {
        return this.continuou;
    }

    public RemoteView getRemoteView() {
        return this.remoteView;
    }

    // 设置要识别的类型
    public void setScanTypes(List<Integer> scanTypes) {
        this.scanTypes = scanTypes;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scan view is built here, before any view exists, so that onViewCreated can add it to
        // the layout.
        RemoteView.Builder builder = new RemoteView.Builder();
        builder.setContext(getActivity());
        builder.enableReturnBitmap();
        // With one configured format, that format alone is passed; with several, the first plus
        // the whole array is passed; with null or empty, all scan types are accepted.
        if (ScanSizeConfig.scanTypes != null && ScanSizeConfig.scanTypes.length != 0) {
            if (ScanSizeConfig.scanTypes.length == 1) {
                builder.setFormat(ScanSizeConfig.scanTypes[0]);
            } else {
                builder.setFormat(ScanSizeConfig.scanTypes[0], ScanSizeConfig.scanTypes);
            }
        } else {
            builder.setFormat(HmsScan.ALL_SCAN_TYPE);
        }

        builder.setContinuouslyScan(continuou);

        // A bounding box is set only when both frame sizes are positive. The edges come from
        // HWScan's layout listener, with 300 px added to top and bottom: for a 1080x1600 host and
        // a 600x600 frame, left 240, right 840, top 500+300=800, bottom 1100+300=1400.
        if (ScanSizeConfig.scanWidth > 0 && ScanSizeConfig.scanHeight > 0) {
            Rect scanRect = new Rect();
            // 设置扫码框距离屏幕左侧尺寸，单位：px。
            scanRect.left = ScanSizeConfig.left;
            // 设置扫码框距离屏幕右侧尺寸，单位：px。
            scanRect.right = ScanSizeConfig.right;
            // 设置扫码框距离屏幕上侧尺寸，单位：px。
            scanRect.top = ScanSizeConfig.top + 300;
            // 设置扫码框距离屏幕下侧尺寸，单位：px。
            scanRect.bottom = ScanSizeConfig.bottom + 300;
            builder.setBoundingBox(scanRect);
        }

        remoteView = builder.build();

        // Resumed right after building, so continuous scanning starts active.
        resumeContinuouslyScan();

        remoteView.setOnResultCallback(result -> {
            // Only the first decoded code is used; any others in the array are ignored.
            if (result.length > 0) {
                HmsScan hmsScan = result[0];

                // 创建返回值
                JSONObject data = FileUtils.parseResult(hmsScan);
                String imgPath = "";

                // 判断返回值是否有图片
                if (result[0].originalBitmap != null && ScanSizeConfig.scanResultImage) {
                    // 判断 用户是否有定义图片存储路径
                    if (TextUtils.isEmpty(ScanSizeConfig.filePath)) {
                        imgPath = FileUtils.getPicturePath(result[0].originalBitmap, getActivity().getFilesDir().getAbsolutePath());
                    } else {
                        imgPath = FileUtils.getPicturePath(result[0].originalBitmap, ScanSizeConfig.filePath);
                    }

                    data.put("imgUrl", imgPath);

                    // The bitmap is recycled after saving, so nothing may use it once this line
                    // has run.
                    result[0].originalBitmap.recycle();
                }
                Log.d(TAG, "onResult: " + result[0].getOriginalValue());

                // Wrapper handed to the listener: code is the raw decoded string, data the parsed
                // fields, and path the saved image path or an empty string.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", result[0].getOriginalValue());
                jsonObject.put("data", data);
                jsonObject.put("path", imgPath);

                if (this.mOnLightListener != null) {
                    this.mOnLightListener.scanResult(jsonObject);
                }
                // In continuous mode, scanning pauses so that no further results arrive until the
                // delayed resume below.
                if (continuou) {
                    //当前线程延时暂停扫码
                    remoteView.pauseContinuouslyScan();
                }

                // The resume is posted in both modes after sleepTime seconds, for example 3 → 3000
                // ms; sleepTime was copied from ScanSizeConfig when this fragment was constructed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //当前线程延时后继续扫码
                        resumeContinuouslyScan();
                    }
                },  this.sleepTime * 1000);  // 通过 sleepTime 控制间隔时间
            }
        });

        // Forwards changes in the flash button's visibility to the listener.
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean visible) {
                mOnLightListener.onLightVisible(visible);
            }
        });
        // Passes the saved state to the scan view so it starts its own lifecycle before the
        // onStart and onResume forwarding.
        remoteView.onCreate(savedInstanceState);
    }

    private int[] listToArr(List<Integer> data) {
        int[] result = new int[data.size()];
        int index = 0;
        for (Integer item : data) {
            result[index++] = item;
        }
        return result;
    }

    /**
     * Created on the thread that constructs the fragment; the delayed resume after each result
     * runs on it.
     */
    Handler handler = new Handler();

    /**
     * The picker is started from the activity, so the result reaches the activity; HWScan forwards
     * it into onActivityResult here.
     */
    public void pictureScanOperation() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        getActivity().startActivityForResult(pickIntent, REQUEST_CODE_PHOTO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "setScanType: 设置属性先进来吗3");
        return inflater.inflate(R.layout.fragment_h_w_san_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The scan view built in onCreate fills the rim container.
        frameLayout = view.findViewById(R.id.rim);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(remoteView, params);


        flush_btn = view.findViewById(R.id.flush_btn);
        // The flash is toggled in both branches; only the icon differs, chosen from the state
        // before the switch.
        flush_btn.setOnClickListener(v -> {
            if (remoteView.getLightStatus()) {
                remoteView.switchLight();
                flush_btn.setImageResource(img[1]);
            } else {
                remoteView.switchLight();
                flush_btn.setImageResource(img[0]);
            }
        });

        //修改中心识别框大小
        ImageView scanAre = view.findViewById(R.id.scan_area);
        // The frame image takes the pixel size from ScanSizeConfig, and its top margin is the
        // centred top offset computed by HWScan, without the 300 px shift used for the bounding
        // box.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scanAre.getLayoutParams();
        layoutParams.width = ScanSizeConfig.scanWidth;
        layoutParams.height = ScanSizeConfig.scanHeight;
        layoutParams.topMargin = ScanSizeConfig.top;
        scanAre.setLayoutParams(layoutParams);

        if (ScanSizeConfig.showScanFrame) {
            scanAre.setVisibility(View.VISIBLE);
        } else {
            scanAre.setVisibility(View.GONE);
        }

        if (ScanSizeConfig.showScanLine) {
            view_line = view.findViewById(R.id.view_scan_line);
            view_line.setVisibility(View.VISIBLE);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            view_line.setBackgroundColor(Color.parseColor(ScanSizeConfig.scanLineColor));

            RelativeLayout.LayoutParams view_line_Params = (RelativeLayout.LayoutParams) view_line.getLayoutParams();
            // The line is 8 dp narrower than the frame and sits 2 dp below its top; at density 2
            // that is 16 px narrower and 4 px lower.
            view_line_Params.width = ScanSizeConfig.scanWidth - dip2px(8f);
            view_line_Params.topMargin = ScanSizeConfig.top + dip2px(2f);
            view_line.setLayoutParams(view_line_Params);


            // Travel is the frame height minus 4 dp, so the moving line stays inside the frame.
            TranslateAnimation animation = this.initAnimation(ScanSizeConfig.scanHeight - dip2px(4f));
            view_line.setAnimation(animation);
            animation.start();
        }

        Log.d(TAG, "onCreateView: onViewCreated3");
    }

    /**
     * Moves only vertically from 0 to animationLength; each pass lasts lineAnimationDuration
     * seconds and reverses on repeat, so the line bounces up and down.
     */
    private TranslateAnimation initAnimation(float animationLength) {
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, animationLength);
        animation.setDuration(1000 * ScanSizeConfig.lineAnimationDuration);// 设置动画持续时间
        // 设置重复次数
        animation.setRepeatCount(Integer.MAX_VALUE);
        animation.setRepeatMode(Animation.REVERSE);// 设置反方向执行
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    /**
     * Converts dp to px, rounding half up: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which
     * becomes 5.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Reports the light state read after the toggle, so the listener gets the new state.
     */
    public void switchLight() {
        remoteView.switchLight();
        this.mOnLightListener.lightStatu(remoteView.getLightStatus());
    }

    //暂停连续扫码
    public void pauseContinuouslyScan() {
        // The null checks here and in the lifecycle methods matter because releaseAssets sets
        // remoteView to null.
        if (remoteView != null) {
            remoteView.pauseContinuouslyScan();
        }
    }

    //恢复连续扫码
    public void resumeContinuouslyScan() {
        if (remoteView != null) {
            remoteView.resumeContinuouslyScan();
        }
    }

    //实现activity生命周期管理
    @Override
    public void onStart() {
        super.onStart();
        Log.d("HWScanComponent", "fragmentonStart: ");
        //activity生命周期管理
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("HWScanComponent", "fragmentonResume: ");
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("HWScanComponent", "fragmentonPause: ");
        if (remoteView != null) {
            remoteView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("HWScanComponent", "fragmentonDestroy: ");
        super.onDestroy();
        if (remoteView != null) {
            remoteView.onDestroy();
        }
    }

    @Override
    public void onStop() {
        Log.d("HWScanComponent", "fragmentonStop: ");
        super.onStop();
        if (remoteView != null) {
            remoteView.onStop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked; any result with this request code and non-null data is
        // decoded.
        if (requestCode == REQUEST_CODE_PHOTO && data != null) {
            try {
                //获取图片路径，开始识别
                Uri photoUri = data.getData();
                Bitmap scanBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
                // Decodes the full picked image with no extra options.
                HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(getActivity(), scanBitmap, null);
                //处理识别结果
                if (hmsScans.length > 0) {
                    HmsScan hmsScan = hmsScans[0];

                    // 创建返回值
                    JSONObject scanData = FileUtils.parseResult(hmsScan);

                    String imgPath = "";
                    // 判断是否设置 返回 图片
                    if (ScanSizeConfig.scanResultImage) {
                        // Unlike the camera path, this path always saves under the app's files
                        // directory and ignores filePath.
                        imgPath = FileUtils.getPicturePath(scanBitmap, getActivity().getFilesDir().getAbsolutePath());

                        scanData.put("imgUrl", imgPath);
                    }

                    // The bitmap is recycled in both branches, once it has been decoded and saved.
                    scanBitmap.recycle();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", hmsScan.getOriginalValue());
                    jsonObject.put("data", scanData);
                    jsonObject.put("path", imgPath);

                    this.mOnLightListener.scanResult(jsonObject);
                } else {
                    scanBitmap.recycle();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and destroys the scan view and clears the reference, so every later call that checks
     * remoteView does nothing.
     */
    public void releaseAssets() {
        if (remoteView != null) {
            remoteView.onStop();
            remoteView.onDestroy();
            remoteView = null;
        }

        if (handler != null) {
            handler = null;
        }
    }

    /**
     * remotePause, remoteStop, remoteResume and remoteStart let the JS side drive the scan view's
     * lifecycle separately from the fragment's own.
     */
    public void remotePause() {
        if (remoteView != null) {
            remoteView.onPause();
        }
    }

    public void remoteStop() {
        if (remoteView != null) {
            remoteView.onStop();
        }
    }

    public void remoteResume() {
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    public void remoteStart() {
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    public void setmOnLightListener(OnLightListener listener) {
        this.mOnLightListener = listener;
    }

    /**
     * Implemented by HWScan to turn flash, result and visibility changes into component events.
     */
    public interface OnLightListener {

        //点击闪光操作后的回调
        void lightStatu(boolean statu);

        // 扫能识别到的回调
        void scanResult(JSONObject data);

        // 闪光灯按钮可见性变化的回调
        public void onLightVisible(boolean visible);
    }
}
