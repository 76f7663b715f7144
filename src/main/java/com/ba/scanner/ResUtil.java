/*
 * Looks up resource ids at run time from a name and a type (layout, id or drawable), always in the
 * app's own package, through Resources.getIdentifier. A name that matches nothing gives 0, which
 * is not a valid resource id, so callers have to check for it.
 */
package com.ba.scanner;

import android.content.Context;

/**
 * 按名称在运行时查找应用的资源 id（布局、id、图片由 JS 端按名称传入）
 */
public class ResUtil {

    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getIdId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    private static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
