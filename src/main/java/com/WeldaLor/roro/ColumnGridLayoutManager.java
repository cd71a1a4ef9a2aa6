/*
 * Lays a RecyclerView grid out with a column count that can adapt to the view's measured width.
 * The count passed to setSpanCount is kept as a base, and computeSpanCount derives the applied
 * count from that base and the attached view's width. If the view has no width yet, a one-shot
 * layout listener repeats the computation after the next layout pass. The view is held weakly, set
 * on attach and cleared on detach.
 */
package com.WeldaLor.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Base count as last passed to the overridden setSpanCount; computed counts are applied
     * through super.setSpanCount so they never overwrite it.
     */
    protected int spanCount;

    /**
     * Starts empty so computeSpanCount returns the base count until onAttachedToWindow stores the
     * view.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The base must be positive, since it divides the grid width. Example: width 1080 and desired
     * item width 300 give diffs 240, 60, 30, then 84 for counts 2 to 5; the rise after 30 breaks
     * the loop and 4 is returned. Integer division truncates each width.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return spanCount;
        }
        int recyclerWidth = recycler.getWidth();
        // A width of 0 means the view is not measured yet, so the base is applied now and
        // recomputed later; each such call registers another listener.
        if (recyclerWidth == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener
                (recycler));
            return spanCount;
        }
        Context context = recycler.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            // try up to nine larger span counts and keep the one whose item width is closest to the desired one
            int desiredItemWidth = ScreenUtils.getGridWidth(context) / spanCount;
            int smallestDifference = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int difference, previousDifference = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                difference = Math.abs(recyclerWidth / (spanCount + i) - desiredItemWidth);
                if (difference < smallestDifference) {
                    smallestDifference = difference;
                    bestSpanCount = spanCount + i;
                } else if (difference > previousDifference) {
                    break;
                }
                previousDifference = difference;
            }
            return bestSpanCount;
        } else {
            return spanCount;


        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Without a view, later computeSpanCount calls fall back to the base count.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Holds the view strongly until its first callback, where it unregisters itself so the count
     * is recomputed once per registration.
     */
    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older releases use
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
