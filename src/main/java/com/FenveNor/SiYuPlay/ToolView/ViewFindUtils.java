/*
 * Looks up a view by id, cast unchecked to whatever type the caller assigns.
 */
package com.FenveNor.SiYuPlay.ToolView;

import android.view.View;

/**
 * 按 id 查找控件，返回类型由调用处推断。
 */
public class ViewFindUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }
}
