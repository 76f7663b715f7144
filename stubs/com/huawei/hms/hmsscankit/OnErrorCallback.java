// A small replacement for Huawei's HMS Scan Kit: told when a RemoteView's camera fails.
package com.huawei.hms.hmsscankit;

public interface OnErrorCallback {
    void onError(int errorCode);
}
