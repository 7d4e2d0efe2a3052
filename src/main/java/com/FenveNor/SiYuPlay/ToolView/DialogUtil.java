/*
 * Opens a bottom action sheet without a title and hands it back so the caller can attach click
 * handling.
 */
package com.FenveNor.SiYuPlay.ToolView;

import android.content.Context;

import com.flyco.dialog.widget.ActionSheetDialog;

/**
 * 底部选项弹窗
 */
public class DialogUtil {

    /**
     * 显示一个无标题的选项弹窗并返回它；调用方设置点击监听并自行 dismiss。
     */
    public static ActionSheetDialog showActionSheetDialog(String[] items, Context context) {
        // No anchor view is given; the dialog is built from the context and items only.
        ActionSheetDialog dialog = new ActionSheetDialog(context, items, null);
        dialog.isTitleShow(false);
        dialog.show();
        return dialog;
    }
}
