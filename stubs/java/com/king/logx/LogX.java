// Stand-in for LogX (com.king.logx), the logger that zxing-lite 3.2.0 and camera-scan 1.2.0 call,
// written for this project from the calls in their bytecode: writes to android.util.Log.
package com.king.logx;

import android.util.Log;

public class LogX {

    private static final String TAG = "LogX";

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void e(Throwable t, String message, Object... args) {
        Log.e(TAG, format(message, args), t);
    }

    public static void w(Throwable t) {
        Log.w(TAG, t);
    }
}
