// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), written for this
// project from its callers: a View that draws the entries of its LineData as a polyline, showing at
// most the visible x range, starting at the x last moved to.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float viewX = -Float.MAX_VALUE;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.rgb(255, 64, 129));
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    // Puts x at the left edge, as far as the data reaches to the right.
    public void moveViewToX(float xValue) {
        viewX = xValue;
        invalidate();
    }

    /**
     * MPAndroidChart's LineChart also draws axes, grid lines, a legend, a description and circles
     * at each entry, coloured by the data set. This stub draws only one fixed pink polyline per
     * data set, stretched over the whole padded view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getXMax() < data.getXMin()) {
            return;
        }
        float range = Math.min(visibleXRangeMaximum, data.getXMax() - data.getXMin());
        float left = Math.max(data.getXMin(), Math.min(viewX, data.getXMax() - range));
        float yRange = data.getYMax() - data.getYMin();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            boolean started = false;
            for (Entry e : set.getValues()) {
                if (e.getX() < left || e.getX() > left + range) {
                    continue;
                }
                float px = getPaddingLeft() + (range == 0 ? w / 2 : (e.getX() - left) / range * w);
                float py = getPaddingTop() + (yRange == 0 ? h / 2 : h - (e.getY() - data.getYMin()) / yRange * h);
                if (started) {
                    path.lineTo(px, py);
                } else {
                    path.moveTo(px, py);
                    started = true;
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
