// Stand-in for the libpag renderer's PAGView (org.libpag), written for this project: plain, no
// animation (the real one needs its native library). A View that keeps its path, repeat count,
// scale mode and playing state and draws one solid shape: grey when stopped, orange while playing;
// scale mode 1 (stretch) fills the view with an oval, other modes draw a centred circle.
package org.libpag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PAGView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String path;
    private int repeatCount = 1;
    private int scaleMode;
    private boolean playing;

    public PAGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPath(String path) {
        this.path = path;
        invalidate();
    }

    /** Kept only: without an animation timeline the view stays playing until pause(). */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
        invalidate();
    }

    public void play() {
        playing = true;
        invalidate();
    }

    public void pause() {
        playing = false;
        invalidate();
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (path == null) {
            return;
        }
        paint.setColor(playing ? Color.rgb(255, 140, 0) : Color.LTGRAY);
        if (scaleMode == 1) {
            canvas.drawOval(0, 0, getWidth(), getHeight(), paint);
        } else {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        }
    }
}
