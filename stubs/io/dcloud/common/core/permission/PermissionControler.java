/*
 * Stand-in for the uni-app runtime (DCloud), which is not available here: only what the plug-ins call.
 */
package io.dcloud.common.core.permission;

import android.app.Activity;

public class PermissionControler {
    /** 向系统申请权限，结果由宿主转给模块的 onRequestPermissionsResult */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
