// Stand-in for the BadgeView library (q.rorbin.badgeview), written for this project over android.view:
// a View drawing a red circle (a pill for wide numbers) with the number in white over the top-right
// corner of its target. bindTarget puts the target and the badge into a new FrameLayout in the
// target's place (in a RelativeLayout the badge is added beside the target, aligned to its id, so
// rules naming the target stay valid). Hidden (GONE) while the number is 0; the content description
// holds the number shown.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Draws the badge itself but leaves out the library's dot mode, "99+" display and drag-to-dismiss.
 */
public class QBadgeView extends View implements Badge {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String text = "";
    private int offsetX, offsetY;

    public QBadgeView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        circlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setVisibility(GONE);
    }

    public Badge bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof RelativeLayout && target.getId() != NO_ID) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_TOP, target.getId());
            lp.addRule(RelativeLayout.ALIGN_RIGHT, target.getId());
            parent.addView(this, lp);
        } else {
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            int index = parent.indexOfChild(target);
            parent.removeView(target);
            FrameLayout box = new FrameLayout(getContext());
            box.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            box.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            parent.addView(box, index, targetParams);
        }
        applyOffset();
        return this;
    }

    @Override
    public Badge setBadgeNumber(int badgeNum) {
        // Every number above 0 is shown in full and negatives hide the badge, where the library by
        // default shows 99+ above 99 and a plain dot for a negative number.
        text = badgeNum > 0 ? String.valueOf(badgeNum) : "";
        setContentDescription(text);
        setVisibility(badgeNum > 0 ? VISIBLE : GONE);
        requestLayout();
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float scale = isDpValue ? density : 1;
        this.offsetX = (int) (offsetX * scale + 0.5f);
        this.offsetY = (int) (offsetY * scale + 0.5f);
        applyOffset();
        return this;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        if (showShadow) {
            circlePaint.setShadowLayer(2 * density, 0, density, 0x66000000);
        } else {
            circlePaint.clearShadowLayer();
        }
        invalidate();
        return this;
    }

    @Override
    public void hide(boolean animate) {
        // The animate flag is ignored: the badge is hidden at once, with no dismiss animation.
        setVisibility(GONE);
    }

    private void applyOffset() {
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.rightMargin = offsetX;
            lp.topMargin = offsetY;
            setLayoutParams(lp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (16 * density);
        int width = Math.max(height, (int) (textPaint.measureText(text) + 8 * density));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, circlePaint);
        float baseline = radius - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}
