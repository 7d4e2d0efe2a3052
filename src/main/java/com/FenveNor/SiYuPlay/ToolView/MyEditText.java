/*
 * Hides the soft keyboard and gives up focus when a touch lands outside this edit text. The page
 * hands its touch-down events to editTextEvent, which checks the event's raw screen point against
 * this view's on-screen rectangle. On a miss it hides the input method, clears focus and passes
 * focus to the root layout stored by setMainLayout, so setMainLayout has to run first for that
 * hand-off to happen.
 */
package com.FenveNor.SiYuPlay.ToolView;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 点击输入框以外的地方时收起键盘并让出焦点。
 * The page passes every ACTION_DOWN from dispatchTouchEvent to editTextEvent(); the root layout
 * set with setMainLayout() takes the focus.
 */
public class MyEditText extends AppCompatEditText {

    /**
     * Root layout that takes focus after a miss; stays null if setMainLayout was never called or
     * the id was not found, and then the hand-off is skipped.
     */
    private View mainLayout;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 设置页面根布局，用于接收焦点 */
    public void setMainLayout(Activity activity, int mainLayoutId) {
        mainLayout = activity.findViewById(mainLayoutId);
        if (mainLayout != null) {
            // A plain layout is not focusable by default, so both flags are set here for its later
            // requestFocus to succeed in touch mode.
            mainLayout.setFocusable(true);
            mainLayout.setFocusableInTouchMode(true);
        }
    }

    public void editTextEvent(MotionEvent ev) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Both points are in screen pixels and every edge counts as inside; e.g. a view at (100,
        // 400) sized 300x80 keeps the keyboard for a touch at (400, 480) but not for one at (401,
        // 480).
        boolean inside = x >= location[0] && x <= location[0] + getWidth()
                && y >= location[1] && y <= location[1] + getHeight();
        if (inside) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        clearFocus();
        if (mainLayout != null) {
            mainLayout.requestFocus();
        }
    }
}
