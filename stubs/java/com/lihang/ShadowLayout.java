// Stand-in for ShadowLayout (com.lihang), written for this project from its callers: a plain
// FrameLayout container used from XML (only setVisibility/getVisibility are called).
package com.lihang;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This draws no shadow, unlike the library.
 */
public class ShadowLayout extends FrameLayout {

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
