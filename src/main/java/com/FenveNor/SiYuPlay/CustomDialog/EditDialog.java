package com.FenveNor.SiYuPlay.CustomDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.R;

/**
 * Description:  单行输入弹窗
 * The views are made in the constructor, so callers can set the title, hint and filters before
 * show(). Both buttons hand the field text to the listener and then dismiss the dialog.
 */
public class EditDialog extends Dialog {

    public TextView mTitleTv;
    public EditText mMsgEt;
    private Button mPosBtn;
    private Button mNegBtn;
    private OnPosNegClickListener onPosNegClickListener;

    public EditDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.view_enter_edit);
        mTitleTv = findViewById(R.id.txt_title);
        mMsgEt = findViewById(R.id.et_msg);
        mPosBtn = findViewById(R.id.btn_pos);
        mNegBtn = findViewById(R.id.btn_neg);

        // The listener is read at click time, so it may be set after show().
        mPosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; the click then only closes the dialog.
                if (onPosNegClickListener != null) {
                    onPosNegClickListener.posClickListener(mMsgEt.getText().toString());
                }
                // Dismissal comes after the callback, so the listener can still read mMsgEt before
                // the dialog closes.
                dismiss();
            }
        });
        mNegBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPosNegClickListener != null) {
                    onPosNegClickListener.negClickListener(mMsgEt.getText().toString());
                }
                dismiss();
            }
        });
    }

    public void setOnPosNegClickListener(OnPosNegClickListener listener) {
        this.onPosNegClickListener = listener;
    }

    /**
     * 确定和取消按钮的监听，参数为输入框的文本
     */
    public interface OnPosNegClickListener {
        /**
         * text is never null because Editable.toString() returns a String, but it may be empty.
         */
        void posClickListener(String text);

        void negClickListener(String text);
    }
}
