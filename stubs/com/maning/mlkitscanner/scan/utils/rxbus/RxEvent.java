// 小型替代实现：代替 MN ML-Kit 扫码库（相机由设备替身代替）。
package com.maning.mlkitscanner.scan.utils.rxbus;

/**
 * 事件总线上的事件：what 1 识别成功（obj[0] 为结果 ArrayList），2 相册图片未识别到。
 */
public class RxEvent {

    public int what;
    public String msg;
    public Object[] obj;

    public RxEvent(int what, String msg, Object... obj) {
        this.what = what;
        this.msg = msg;
        this.obj = obj;
    }
}
