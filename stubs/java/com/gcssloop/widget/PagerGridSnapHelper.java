// Stand-in for pager-layoutmanager's PagerGridSnapHelper (com.gcssloop.widget), written for this
// project from its callers: after a drag or fling the RecyclerView settles on the nearest page of a
// PagerGridLayoutManager (at most one page further per fling unless continuous scroll is allowed).
package com.gcssloop.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class PagerGridSnapHelper extends SnapHelper {

    private RecyclerView recyclerView;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        return new int[]{layoutManager.getDecoratedLeft(targetView) - layoutManager.getPaddingLeft(), 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int distance = Math.abs(layoutManager.getDecoratedLeft(child) - layoutManager.getPaddingLeft());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!(layoutManager instanceof PagerGridLayoutManager)
                || ((PagerGridLayoutManager) layoutManager).isAllowContinuousScroll()
                || layoutManager.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        // The leftmost child is the page the drag started from or the one to its left.
        View first = layoutManager.getChildAt(0);
        for (int i = 1; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            if (layoutManager.getDecoratedLeft(child) < layoutManager.getDecoratedLeft(first)) {
                first = child;
            }
        }
        int page = layoutManager.getPosition(first) + (velocityX > 0 ? 1 : 0);
        return Math.max(0, Math.min(page, layoutManager.getItemCount() - 1));
    }

    @Override
    protected RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager) {
        if (recyclerView == null) {
            return null;
        }
        return PagerGridLayoutManager.createPageScroller(recyclerView.getContext());
    }
}
