// Stand-in for the VerificationCodeView library (com.tuo.customview), written for this project over
// android.widget: a row of 6 TextView boxes showing what is typed into a transparent 1-pixel EditText
// in front of them. Tapping the row focuses the EditText and opens the keyboard.
package com.tuo.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Always shows 6 boxes that accept any text, as the AttributeSet is passed on without reading the
 * library's own layout attributes for box count, size, colours or input type.
 */
public class VerificationCodeView extends LinearLayout {
    private static final int COUNT = 6;
    private final EditText editText;
    private final TextView[] boxes = new TextView[COUNT];
    private InputCompleteListener listener;
    private int lastLength;

    public interface InputCompleteListener {
        void inputComplete();

        void deleteContent();
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;

        editText = new EditText(context);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(COUNT)});
        addView(editText, new LayoutParams(1, LayoutParams.MATCH_PARENT));

        for (int i = 0; i < COUNT; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            box.setTextColor(Color.BLACK);
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(Color.WHITE);
            frame.setStroke((int) (density + 0.5f), Color.GRAY);
            frame.setCornerRadius(4 * density);
            box.setBackground(frame);
            LayoutParams lp = new LayoutParams(0, (int) (48 * density), 1);
            lp.setMargins((int) (4 * density), 0, (int) (4 * density), 0);
            addView(box, lp);
            boxes[i] = box;
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (int i = 0; i < COUNT; i++) {
                    boxes[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
                }
                int length = s.length();
                boolean deleted = length < lastLength;
                lastLength = length;
                if (listener == null) {
                    return;
                }
                if (deleted) {
                    listener.deleteContent();
                } else if (length == COUNT) {
                    listener.inputComplete();
                }
            }
        });

        setOnClickListener(v -> {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }

    public String getInputContent() {
        return editText.getText().toString();
    }

    public EditText getEditText() {
        return editText;
    }
}
