/*
 * Shared static values: run/stop flags for a surface thread and two distance thresholds.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

public class Constant {
    //surface中的线程状态控制变量
    public static int THREAD_START = 1;//启动变量
    public static int THREAD_END = 0;//停止变量

    public static float FAR_DISTANCE = 50f;//临界距离
    public static float NEAR_DISTANCE = 2f;//临界距离
}
