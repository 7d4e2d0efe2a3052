/*
 * Custom tab button that inflates an icon-and-label layout into itself and takes its two icons and
 * text from XML attributes. The unselected text colour is captured from the layout, so onSuoFang()
 * can restore it after onSelect() has replaced it with the theme colour.
 */
package com.FenveNor.SiYuPlay.ToolView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.R;

/**
 * 底部菜单按钮：图标 + 文字。XML 属性 normalpic / presspic / text。
 * onSelect() shows the pressed icon in the theme colour; onSuoFang() goes back to normal.
 */
public class BottomMenu extends LinearLayout {

    private ImageView ivmenu;
    private TextView tvmenu;
    private int normalPic;
    private int pressPic;
    private ColorStateList normalColor;

    public BottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the inflated views children of this LinearLayout, so
        // findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_bottommenu, this, true);
        ivmenu = findViewById(R.id.ivmenu);
        tvmenu = findViewById(R.id.tvmenu);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BottomMenu);
        // A missing attribute yields 0, which gives the ImageView no image.
        normalPic = typedArray.getResourceId(R.styleable.BottomMenu_normalpic, 0);
        pressPic = typedArray.getResourceId(R.styleable.BottomMenu_presspic, 0);
        String text = typedArray.getString(R.styleable.BottomMenu_text);
        // The TypedArray is recycled only after every attribute has been read.
        typedArray.recycle();

        tvmenu.setText(text);
        // 布局里的文字颜色就是未选中颜色
        normalColor = tvmenu.getTextColors();
        // Every button starts in the unselected state.
        onSuoFang();
    }

    /** 选中 */
    public void onSelect() {
        ivmenu.setImageResource(pressPic);
        tvmenu.setTextColor(getResources().getColor(R.color.kThemeColor));
    }

    /** 恢复未选中 */
    public void onSuoFang() {
        ivmenu.setImageResource(normalPic);
        tvmenu.setTextColor(normalColor);
    }
}
