// Stand-in for DragFloatActionButton (com.barnettwong.dragfloatactionbuttonlibrary), written for this
// project from its callers: a plain ImageView used from XML (android:onClick, setVisibility).
package com.barnettwong.dragfloatactionbuttonlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Does not move when dragged, unlike the library's button.
 */
public class DragFloatActionButton extends ImageView {

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
