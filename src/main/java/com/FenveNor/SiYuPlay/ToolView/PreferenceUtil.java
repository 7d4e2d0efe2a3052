/*
 * Reads and writes one private SharedPreferences file through static string and boolean accessors,
 * plus two readers of the screen size in pixels. init must run before any string or boolean call,
 * since each of those uses the static preferences field, which is null until then.
 */
package com.FenveNor.SiYuPlay.ToolView;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的 SharedPreferences（一个文件 "SiYuPlay"），在 Application 里 init 一次。
 */
public class PreferenceUtil {

    private static final String FILE_NAME = "SiYuPlay";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        // Taking the application context keeps the static reference from holding an activity.
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void commitString(String key, String value) {
        // commit writes synchronously on the calling thread, and its success flag is dropped.
        preferences.edit().putString(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void commitBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /** 屏幕宽度 px */
    public static int getMobileWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 屏幕高度 px */
    public static int getMobileHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
