/*
 * Returns the app-specific external files directory, or the internal files directory when external
 * storage is unusable.
 */
package com.FenveNor.SiYuPlay.ToolView;

import android.content.Context;

import java.io.File;

/**
 * 文件路径工具
 */
public class BitmapUtils {

    /**
     * 应用私有目录：优先外部 files 目录，不可用时用内部 files 目录。
     */
    public static String getFilesPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Falls back when external storage is missing or the directory can't be created.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
