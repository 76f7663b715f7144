/*
 * Holds scan settings as static fields, so the HWScan component and the scan page in the same
 * process share one copy. A value set before the page reads it stays until something writes it
 * again.
 */
package com.syvemex.uniplugin_hwscan;

/**
 * HWScan 组件属性写入、扫码页面读取的扫码设置
 */
public class ScanSizeConfig {
    // 识别框宽高（px）
    public static int scanWidth = 0;
    /**
     * Size and position stay at zero until the component writes them.
     */
    public static int scanHeight = 0;
    // 识别框在组件内的位置（px）
    public static int left = 0;
    public static int right = 0;
    public static int top = 0;
    public static int bottom = 0;
    // 连续扫描的间隔时间（秒）
    public static int sleepTime = 3;
    // 要识别的码类型
    public static int[] scanTypes = new int[0];
    // 是否返回扫码结果图片
    public static boolean scanResultImage = false;
    // 是否显示扫码框
    public static boolean showScanFrame = false;
    // 扫码结果图片存储的文件夹
    public static String filePath = "";
    // 扫码框中扫描线是否显示、颜色、动画时间（秒）
    public static boolean showScanLine = false;
    public static String scanLineColor = "#00FF00";
    public static int lineAnimationDuration = 3;
    // 扫码页面是否已创建
    public static boolean isCeartPage = false;
    // 自定义扫码页面返回的结果图片（base64）
    public static String customScanImageResultBase64 = "";
}
