/*
 * Decodes the image file at a path into a Bitmap, returning null for a null path without touching
 * the file system.
 */
package com.android.unipluginpicturewater;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /**
     * 读取路径对应的图片，文件不存在或无法解码时返回 null
     */
    public static Bitmap pathToBitmap(String path) {
        if (path == null) return null;
        return BitmapFactory.decodeFile(path);
    }
}
