/*
 * Shrinks images to a kilobyte budget and writes each result to external storage as a new file
 * named by the current millisecond time. The three budgeted methods work the same way. They encode
 * at full JPEG quality to measure the size. When the ratio of that size to the budget exceeds 1,
 * they redraw the image at smaller pixel dimensions. They then lower JPEG quality in steps of 10
 * until the encoded bytes fall under the budget. They return the new file, or null when even
 * quality 0 misses the budget or writing fails. All sizes are whole kilobytes from integer
 * division.
 */
package com.android.unipluginpicturewater;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressUtils {

    /**
     * 图片按比例大小压缩方法
     *
     * @param file     源图片文件
     * @param limiSize 目标大小（kb）
     * @return
     */
    public static File compressImage(File file, int limiSize) {
        //获取原来的文件大小kb,如果大于就防止内存溢出，采样压缩
        long fileSize = file.length() / 1024;

        // Sizes are truncated to whole kilobytes, so a 199.9 KB file against a limit of 200 counts
        // as 199 and is returned as is. limiSize must be positive, since zero makes the division
        // below throw ArithmeticException.
        if (fileSize < limiSize) {
            return file;
        }
        // Integer ratio: 900 KB against 200 gives 4, so a 4000x3000 image is redrawn at 1000x750.
        // Ratios under 2 skip resizing and leave all the work to the quality loop.
        int scale = (int) (fileSize / limiSize);

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath()); // 无污染的bitmap对象
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        if (scale > 1) {
            // RGB_565 drops alpha and halves the bytes per pixel. A null source rect scales the
            // whole bitmap into the destination rectangle.
            Bitmap inSampleBitmap = Bitmap.createBitmap(bitmap.getWidth() / scale, bitmap.getHeight() / scale,Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(inSampleBitmap);
            canvas.drawBitmap(bitmap, null, new RectF(0, 0, bitmap.getWidth()/ scale, bitmap.getHeight()/ scale),null);
            bitmap = inSampleBitmap;
        }

        int options = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // The do-while encodes at least once, so the first measured output is quality 80. It stops
        // as soon as the output is under the budget, or after the quality 0 attempt.
        do {
            options -= 10;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);

        } while (((baos.toByteArray().length / (1024))) >= limiSize && options > 0);

        // The last attempt can still be over the budget; then nothing is written and null is
        // returned.
        if ((baos.toByteArray().length / (1024)) < limiSize) {

            // 将压缩后的圖片保存
            try {
                // Output goes to the root of shared external storage. Any exception while writing
                // is printed and falls through to the null return.
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                File outfile = new File(externalStorageDirectory, System.currentTimeMillis() + ".jpg");
                FileOutputStream fos = new FileOutputStream(outfile);
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
                return outfile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 压缩成小于limiSize kb的图片（针对bitmap）
     *
     * @param image
     * @param limiSize
     * @return
     */
    public static File compressImage(Context context, Bitmap image, float limiSize) {

        //获取原来的文件大小kb
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // length / 1024 is integer division before the float divide. 1500 KB against 1000f gives
        // 1.5, so a 3000x2000 bitmap becomes 2000x1333 after the int casts.
        float scale = baos.toByteArray().length / 1024 / limiSize;
        if (scale > 1) {/*下面代码加入采样压缩*/

            Bitmap inSampleBitmap = Bitmap.createBitmap((int) (image.getWidth() / scale), (int) (image.getHeight() / scale),Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(inSampleBitmap);
            canvas.drawBitmap(image, null, new RectF(0, 0, image.getWidth() / scale, image.getHeight() / scale),null);
            image = inSampleBitmap;
        }

        // Starting at 100 makes the first try quality 90, one step above the file-based variant.
        int options = 100;
        do {
            options -= 10;
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        } while (((baos.toByteArray().length / (1024))) >= limiSize && options > 0);

        if (((baos.toByteArray().length / (1024))) < limiSize) {
            try {
                // Writes into a "water" subfolder of the app's own external files directory,
                // created on first use. If that directory is unavailable, the resulting exception
                // is caught and null is returned.
                File outfile = new File(context.getExternalFilesDir(null).getPath() + "/water");
                if(!outfile.exists()){
                    outfile.mkdirs();
                }
                File outFileTest = new File(outfile,System.currentTimeMillis()+".jpg");
                if(outFileTest.exists()){
                    outFileTest.delete();
                }
                try {
                    outFileTest.createNewFile();
                }catch (IOException e){
                    e.printStackTrace();
                }

                FileOutputStream fos = new FileOutputStream(outFileTest);
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
                return outFileTest;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static File compressImageNoPostfix(Bitmap image, int limiSize) {

        //获取原来的文件大小kb,如果大于limiSize就采样压缩
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // Integer scale, so a ratio of 1.9 gives 1 and no resizing. A zero limiSize throws
        // ArithmeticException here.
        int scale = baos.toByteArray().length / 1024 / limiSize;
        if (scale > 1) {/*下面代码加入采样压缩*/

            Bitmap inSampleBitmap = Bitmap.createBitmap(image.getWidth() / scale, image.getHeight() / scale,Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(inSampleBitmap);
            canvas.drawBitmap(image, null, new RectF(0, 0, image.getWidth() / scale, image.getHeight() / scale), null);
            image = inSampleBitmap;
        }

        int options = 100;
        do {
            options -= 10;
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        } while (((baos.toByteArray().length / (1024))) >= limiSize && options > 0);

        if (((baos.toByteArray().length / (1024))) < limiSize) {
            try {
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                // Same scheme as the file-based variant, but the output name is the bare timestamp
                // with no extension.
                File outfile = new File(externalStorageDirectory, System.currentTimeMillis() + "");
                FileOutputStream fos = new FileOutputStream(outfile);
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
                return outfile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 以PNG格式重新编码图片并保存到外部存储
     *
     * @param file
     * @return
     */
    public static File compressImage(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // PNG is lossless and ignores the quality value, so this only re-encodes the image; there
        // is no size budget.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (!externalStorageDirectory.exists()) {
                externalStorageDirectory.mkdirs();
            }

            File outfile = new File(externalStorageDirectory, System.currentTimeMillis() + ".png");
            if (outfile.exists()) {
                outfile.delete();
            }
            try {
                outfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileOutputStream fos = new FileOutputStream(outfile);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
            return outfile;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reports the bitmap's memory footprint using the most specific API the running platform has.
     * From KitKat it is the allocation size, which can exceed the pixel data when a buffer was
     * reused. From Honeycomb MR1 it is the pixel byte count; otherwise it is row stride times
     * height.
     */
    public static long getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
