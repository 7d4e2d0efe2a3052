// Stand-in for pager-layoutmanager's PagerGridLayoutManager (com.gcssloop.widget), written for this
// project from its callers, which use 1 row x 1 column, horizontal: every item fills one page of the
// RecyclerView and the pages sit side by side. PageListener hears the page count after each layout and
// the page index whenever the scroll comes to rest on another page.
package com.gcssloop.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class PagerGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int HORIZONTAL = 1;

    public interface PageListener {
        void onPageSizeChanged(int pageSize);

        void onPageSelect(int pageIndex);
    }

    private boolean allowContinuousScroll = true;
    private PageListener pageListener;
    private int offsetX;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    private int lastPageSize = -1;
    private int lastPageIndex = -1;

    // Only rows = 1, columns = 1, HORIZONTAL is laid out (the project's one use).
    public PagerGridLayoutManager(int rows, int columns, int orientation) {
    }

    public void setAllowContinuousScroll(boolean allowContinuousScroll) {
        this.allowContinuousScroll = allowContinuousScroll;
    }

    boolean isAllowContinuousScroll() {
        return allowContinuousScroll;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int w = pageWidth();
        if (pendingPosition != RecyclerView.NO_POSITION) {
            offsetX = pendingPosition * w;
            pendingPosition = RecyclerView.NO_POSITION;
        }
        offsetX = Math.max(0, Math.min(offsetX, Math.max(0, (state.getItemCount() - 1) * w)));
        fill(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        int count = state.getItemCount();
        if (pageListener != null && count != lastPageSize) {
            lastPageSize = count;
            pageListener.onPageSizeChanged(count);
        }
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            reportPage(count);
        }
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int w = pageWidth();
        int count = state.getItemCount();
        if (w <= 0 || count == 0) {
            return;
        }
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        int last = Math.min(count - 1, (offsetX + w - 1) / w);
        for (int i = offsetX / w; i <= last; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            child.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            int left = getPaddingLeft() + i * w - offsetX;
            layoutDecorated(child, left, getPaddingTop(), left + w, getPaddingTop() + h);
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int w = pageWidth();
        if (w <= 0 || state.getItemCount() == 0) {
            return 0;
        }
        int target = Math.max(0, Math.min(offsetX + dx, (state.getItemCount() - 1) * w));
        int consumed = target - offsetX;
        offsetX = target;
        fill(recycler, state);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller scroller = createPageScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    static LinearSmoothScroller createPageScroller(Context context) {
        return new LinearSmoothScroller(context) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return PagerConfig.getMillisecondsPreInch() / displayMetrics.densityDpi;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        int delta = targetPosition * pageWidth() - offsetX;
        return new PointF(Integer.signum(delta), 0);
    }

    @Override
    public void onScrollStateChanged(int state) {
        scrollState = state;
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            reportPage(getItemCount());
        }
    }

    private void reportPage(int count) {
        int w = pageWidth();
        if (pageListener == null || w <= 0 || count == 0) {
            return;
        }
        int page = Math.min(count - 1, (offsetX + w / 2) / w);
        if (page != lastPageIndex) {
            lastPageIndex = page;
            pageListener.onPageSelect(page);
        }
    }
}
