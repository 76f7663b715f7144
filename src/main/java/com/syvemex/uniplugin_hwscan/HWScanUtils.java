/*
 * Static helpers for the scan module. They map format names to scan kit type constants, convert
 * between NV21 frames, Bitmaps and Base64 strings, and keep one shared prompt-tone player and
 * vibrator. Because the player and vibrator are static, initMediaPlayer must run before
 * startMediaPlayer, and every caller in the process shares the same instances.
 */
package com.syvemex.uniplugin_hwscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HWScanUtils {
    /**
     * Null until initMediaPlayer sets it.
     */
    public static Vibrator mVibrator;//震动设置
    /**
     * Created once when the class loads and reused for every scan.
     */
    public static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * 扫码类型转换
     *
     * @param scanType
     * @return
     */
    public static int[] scanTypeConversion(JSONArray scanType) {
        // Output order follows the checks below, not the input order, and each name appears at
        // most once. For example ["QR","Code128"] gives [CODE128, QR], so Code128 becomes the
        // primary type for callers that use arr[0]. Unknown or differently cased names are
        // ignored, and an empty array sends callers to all types.
        List<Integer> intList = new ArrayList<>();
        if (scanType.contains("Code128")) {
            intList.add(HmsScan.CODE128_SCAN_TYPE);//条形码Code 128
        }
        if (scanType.contains("Code39")) {
            intList.add(HmsScan.CODE39_SCAN_TYPE);//条形码Code 39
        }
        if (scanType.contains("Code93")) {
            intList.add(HmsScan.CODE93_SCAN_TYPE);//条形码Code 93
        }
        if (scanType.contains("Codabar")) {
            intList.add(HmsScan.CODABAR_SCAN_TYPE);//条形码Codabar
        }
        if (scanType.contains("EAN-13")) {
            intList.add(HmsScan.EAN13_SCAN_TYPE);//条形码EAN-13
        }
        if (scanType.contains("EAN-8")) {
            intList.add(HmsScan.EAN8_SCAN_TYPE);//条形码EAN-8
        }
        if (scanType.contains("ITF14")) {
            intList.add(HmsScan.ITF14_SCAN_TYPE);//条形码ITF14
        }
        if (scanType.contains("UPC-A")) {
            intList.add(HmsScan.UPCCODE_A_SCAN_TYPE);//条形码UPC-A
        }
        if (scanType.contains("UPC-E")) {
            intList.add(HmsScan.UPCCODE_E_SCAN_TYPE);//条形码UPC-E
        }
        if (scanType.contains("QR")) {
            intList.add(HmsScan.QRCODE_SCAN_TYPE);//QR码
        }
        if (scanType.contains("PDF417")) {
            intList.add(HmsScan.PDF417_SCAN_TYPE);//PDF417码
        }
        if (scanType.contains("Aztec")) {
            intList.add(HmsScan.AZTEC_SCAN_TYPE);//Aztec码
        }
        if (scanType.contains("DataMatrix")) {
            intList.add(HmsScan.DATAMATRIX_SCAN_TYPE);//二维码DataMatrix
        }
        // Unboxes the list into the int[] that the scan kit option builders take.
        return intList.stream().mapToInt(Integer::intValue).toArray();//整型包装类、基本类型


    }

    /**
     * 类型转换
     *
     * @param str 需要转换的
     * @return 对应的HmsScan扫码类型，未匹配时返回-500
     */
    public static int searchCodeTypeWithStr(String str) {
        // Exact, case-sensitive match; a null str throws NullPointerException, and -500 marks no
        // match.
        if (str.equals("Code128")) {
            return HmsScan.CODE128_SCAN_TYPE;
        } else if (str.equals("Code39")) {
            return HmsScan.CODE39_SCAN_TYPE;
        } else if (str.equals("Code93")) {
            return HmsScan.CODE93_SCAN_TYPE;
        } else if (str.equals("Codabar")) {
            return HmsScan.CODABAR_SCAN_TYPE;
        } else if (str.equals("DataMatrix")) {
            return HmsScan.DATAMATRIX_SCAN_TYPE;
        } else if (str.equals("Aztec")) {
            return HmsScan.AZTEC_SCAN_TYPE;
        } else if (str.equals("PDF417")) {
            return HmsScan.PDF417_SCAN_TYPE;
        } else if (str.equals("QR")) {
            return HmsScan.QRCODE_SCAN_TYPE;
        } else if (str.equals("UPC-E")) {
            return HmsScan.UPCCODE_E_SCAN_TYPE;
        } else if (str.equals("UPC-A")) {
            return HmsScan.UPCCODE_A_SCAN_TYPE;
        } else if (str.equals("ITF14")) {
            return HmsScan.ITF14_SCAN_TYPE;
        } else if (str.equals("EAN-8")) {
            return HmsScan.EAN8_SCAN_TYPE;
        } else if (str.equals("EAN-13")) {
            return HmsScan.EAN13_SCAN_TYPE;
        }
        return -500;
    }

    /**
     * yuv转bitmap数据
     */
    public static Bitmap convertToBitmap(int w, int h, byte[] data) {
        // data must be an NV21 frame of w by h; it is JPEG-encoded at quality 100 over the full
        // rectangle, then decoded back into a Bitmap.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, w, h), 100, baos);// 100--JPG图片的质量[0-100],100最高
        byte[] rawImage = baos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
        return bitmap;
    }

    /**
     * bitmap转Base64
     *
     * @param bitmap 图片对象
     * @return String 字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null for a null bitmap or on an IOException.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 keeps the most JPEG detail; Base64.DEFAULT also inserts line breaks
                // into the output.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * base64格式转bitmap格式
     *
     * @param stringBase64
     * @return
     */
    public static Bitmap base64ToBitmap(String stringBase64) {//将base64字符转换为bitmap资源
        Bitmap bitmap = null;
        // Strips a PNG or JPEG data URI prefix, assuming it leads the string, so
        // "data:image/png;base64,<data>" becomes "<data>".
        if (!TextUtils.isEmpty(stringBase64)) {//过滤掉data:image/png;base64和jpeg的前缀
            if (stringBase64.contains("data:image/png;base64,")) {
                stringBase64 = stringBase64.substring("data:image/png;base64,".length());
            }
            if (stringBase64.contains("data:image/jpeg;base64,")) {
                stringBase64 = stringBase64.substring("data:image/jpeg;base64,".length());
            }
        }
        try {
            // Invalid Base64 throws IllegalArgumentException and null input throws, both caught
            // here; undecodable bytes make decodeByteArray return null, so every failure yields
            // null.
            byte[] bitmapArray = Base64.decode(stringBase64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 开启震动和提示音
     */
    public static void initMediaPlayer(Context mContext) {
        try {
            // Gets the vibrator and loads the bundled success sound through an android.resource
            // Uri built from its resource id.
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            String uriStr = "android.resource://" + mContext.getPackageName() + "/raw/" + R.raw.scan_success_voice;
            // On a player that is already loaded, setDataSource throws IllegalStateException,
            // which is caught and logged, so the sound from the first successful call stays in
            // use.
            mediaPlayer.setDataSource(mContext, Uri.parse(uriStr));
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mPlayer) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放完成提示音
     */
    public static void startMediaPlayer(boolean promptTone) {
        // Plays the loaded sound and vibrates for 200 ms; mVibrator must already be set by
        // initMediaPlayer.
        if (promptTone) {//提示音
            mediaPlayer.start();
            mVibrator.vibrate(200); //设置震动时间，

        }
    }

    //最大化
    public static int maximization(int a, int b) {
        // Returns the larger value, or b on a tie; for ints this matches Math.max.
        if (a <= b) return b;
        return a;
    }

    //最小化
    public static int minimization(int a, int b) {
        // Returns the smaller value, or a on a tie; for ints this matches Math.min.
        if (a > b) return b;
        return a;
    }
}
