/*
 * Prompt dialog with a title, a message and confirm/cancel buttons, sized from PreferenceUtil
 * values. The setters only store texts, cancel-button visibility and click callbacks in fields,
 * and onCreate applies them to the views. onCreate runs when the dialog is first shown, so every
 * setter must be called before show(); later calls change only the fields. In onCreate, initView
 * finds the views, initData copies the stored values into them, and initEvent wires both buttons
 * to forward clicks to the listeners. Neither button dismisses the dialog, so that is left to the
 * listeners.
 */
package com.FenveNor.SiYuPlay.CustomDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;

/**
 * Description:  消息提醒弹窗
 */
public class UpdateAppDialog extends Dialog {

    private Context mContext;
    private Button yes; //确定按钮
    private Button no;  //取消按钮
    private TextView titleTV;
    private TextView message;
    private String titleStr;//从外界设置的title文本
    private String messageStr;//从外界设置的消息文本
    private RelativeLayout dialog_bg;
    //确定文本和取消文本的显示内容
    private String yesStr;
    private String noStr;
    /**
     * Passed straight to setVisibility on the cancel button, so it must be View.VISIBLE,
     * View.INVISIBLE or View.GONE.
     */
    private int cancelVisibility = View.VISIBLE;
    private onNoOnclickListener noOnclickListener;//取消按钮被点击了的监听器
    private onYesOnclickListener yesOnclickListener;//确定按钮被点击了的监听器
    /**
     * 设置取消按钮的显示内容和监听
     * @param str
     * @param onNoOnclickListener
     */
    public void setNoOnclickListener(String str, onNoOnclickListener onNoOnclickListener) {
        // A null text keeps the earlier text (or the layout's own), while the listener is always
        // replaced, so passing a null listener makes the cancel button do nothing.
        if (str != null) {
            noStr = str;
        }
        this.noOnclickListener = onNoOnclickListener;
    }

    /**
     * 设置确定按钮的显示内容和监听
     * @param str
     * @param onYesOnclickListener
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        // Same rule as the cancel setter: null text keeps the previous text, and a null listener
        // disables the confirm action.
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    public UpdateAppDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Kept for onCreate, which passes it to PreferenceUtil to size the window.
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_app_dialog);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            // Width and height are replaced with the values PreferenceUtil returns for mContext
            // and written back with setAttributes so the window applies them.
            WindowManager.LayoutParams windowManagerLayoutParams = dialogWindow.getAttributes();
            windowManagerLayoutParams.width = PreferenceUtil.getMobileWidth(mContext);
            windowManagerLayoutParams.height = PreferenceUtil.getMobileHeight(mContext);
            dialogWindow.setAttributes(windowManagerLayoutParams);
        }
        //根据id在布局中找到控件对象
        setCanceledOnTouchOutside(false);
        // initView must run first, because initData and initEvent dereference the view fields it
        // fills and would throw NullPointerException without it.
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        titleTV = findViewById(R.id.title);
        message = findViewById(R.id.message);
        dialog_bg = findViewById(R.id.dialog_bg);
    }

    private void initData() {
        // A null field means the setter was never called, so the layout's own text stays.
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }
        if (messageStr != null) {
            message.setText(messageStr);
        }
        //如果用户自定了按钮显示内容则设置新的显示内容
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);
        }
        // Applied unconditionally; with no setCancelShow call this is View.VISIBLE.
        no.setVisibility(cancelVisibility);
    }

    private void initEvent() {
        // 确定按钮被点击后，向外界提供监听
        yes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // A missing listener makes the tap a no-op, and the dialog stays open either way.
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                }
            }
        });
        // 取消按钮被点击后，向外界提供监听
        no.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });

    }

    //设置取消按钮是否显示
    public void setCancelShow(int visibility){
        cancelVisibility = visibility;
    }

    //设置弹窗显示的内容
    public void setMessage(String str){
        messageStr = str;
    }

    /**
     * 从外界Activity为Dialog设置标题
     *
     * @param str
     */
    public void setTitle(String str) {
        // A String argument binds to this overload rather than Dialog's setTitle(CharSequence), so
        // it fills the layout's title TextView, not the window title, and only when called before
        // onCreate.
        titleStr = str;
    }

    /**
     * 设置确定按钮和取消被点击的接口
     */
    public interface onNoOnclickListener {
        public void onNoClick();
    }

    public interface onYesOnclickListener {
        public void onYesOnclick();
    }
}
