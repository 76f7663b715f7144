// A small replacement for Huawei's HMS Scan Kit: options for ScanUtil.buildBitmap (none yet).
package com.huawei.hms.ml.scan;

public class HmsBuildBitmapOption {
}
