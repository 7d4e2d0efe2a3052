// Stand-in for ViewfinderView (com.king.view.viewfinderview), the scan overlay that zxing-lite 3.2.0
// puts in its layout and ScanCodeVc shows or hides, written for this project: dims the screen around
// a centred square frame and draws the frame with its corners.
package com.king.view.viewfinderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int size = Math.min(w, h) * 5 / 8;
        frame.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(96, 0, 0, 0));
        canvas.drawRect(0, 0, w, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, w, h, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.argb(128, 255, 255, 255));
        canvas.drawRect(frame, paint);
        // Corner marks, an eighth of the side long.
        float corner = size / 8f;
        paint.setStrokeWidth(8);
        paint.setColor(Color.rgb(28, 160, 255));
        for (int x : new int[]{frame.left, frame.right}) {
            for (int y : new int[]{frame.top, frame.bottom}) {
                float dx = x == frame.left ? corner : -corner;
                float dy = y == frame.top ? corner : -corner;
                canvas.drawLine(x, y, x + dx, y, paint);
                canvas.drawLine(x, y, x, y + dy, paint);
            }
        }
    }
}
