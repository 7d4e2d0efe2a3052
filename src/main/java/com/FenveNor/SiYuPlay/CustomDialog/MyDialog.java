/*
 * Shows a yes/no confirmation with a title. The setters only store texts and listeners in fields,
 * and onCreate, which runs on the first show(), applies them. onCreate sizes the window from
 * PreferenceUtil and blocks closing by an outside tap. It then finds the views, fills in any
 * stored texts and wires the buttons, in that order because the last two steps use the views. The
 * buttons never dismiss the dialog: each only calls its listener, read at click time, so callers
 * close it themselves.
 */
package com.FenveNor.SiYuPlay.CustomDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;

/**
 * Description:  确认弹窗（一个问题，确定和取消两个按钮）
 * The buttons only call the listeners; callers dismiss the dialog themselves.
 */
public class MyDialog extends Dialog {

    /**
     * Kept only so onCreate can ask PreferenceUtil for the window size.
     */
    private Context mContext;
    private Button yes; //确定按钮
    private Button no;  //取消按钮
    private TextView titleTV;
    private String titleStr;//从外界设置的title文本
    //确定文本和取消文本的显示内容
    private String yesStr;
    private String noStr;
    private onNoOnclickListener noOnclickListener;//取消按钮被点击了的监听器
    private onYesOnclickListener yesOnclickListener;//确定按钮被点击了的监听器

    public MyDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    /**
     * 设置取消按钮的显示内容和监听
     */
    public void setNoOnclickListener(String str, onNoOnclickListener onNoOnclickListener) {
        // A null text leaves the button's layout text in place, while the listener is still
        // replaced, even with null.
        if (str != null) {
            noStr = str;
        }
        this.noOnclickListener = onNoOnclickListener;
    }

    /**
     * 设置确定按钮的显示内容和监听
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams windowManagerLayoutParams = dialogWindow.getAttributes();
            // The window takes the width and height PreferenceUtil gives for this context instead
            // of the layout's own size.
            windowManagerLayoutParams.width = PreferenceUtil.getMobileWidth(mContext);
            windowManagerLayoutParams.height = PreferenceUtil.getMobileHeight(mContext);
            dialogWindow.setAttributes(windowManagerLayoutParams);
        }
        setCanceledOnTouchOutside(false);
        // initData and initEvent dereference the views found here, so running either before
        // initView would throw a NullPointerException.
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        titleTV = findViewById(R.id.title);
    }

    private void initData() {
        // Texts stored by the setters are applied once, when the dialog is first shown.
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);
        }
    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    /**
     * 从外界为Dialog设置标题（整句提问）
     */
    public void setTitle(String str) {
        // Overloads Dialog.setTitle for String arguments and only stores the text; when called
        // after the dialog was first shown, it no longer changes the visible title.
        titleStr = str;
    }

    public interface onNoOnclickListener {
        public void onNoClick();
    }

    public interface onYesOnclickListener {
        public void onYesOnclick();
    }
}
