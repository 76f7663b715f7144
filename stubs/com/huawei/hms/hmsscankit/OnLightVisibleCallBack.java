// A small replacement for Huawei's HMS Scan Kit: told when the torch button should show or hide.
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
