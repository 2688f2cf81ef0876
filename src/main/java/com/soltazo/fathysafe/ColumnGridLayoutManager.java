/*
 * Chooses a grid column count that scales to the RecyclerView's real width. setSpanCount records
 * the requested count, and computeSpanCount turns it into the count actually applied. That happens
 * when the manager is attached to a window, or after the first global layout if the view had no
 * width yet. The view is held weakly and cleared on detach.
 */
package com.soltazo.fathysafe;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The count last passed to setSpanCount, kept as the base for every recomputation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public ColumnLayoutListener(RecyclerView view) {
            this.view = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // This calls super directly, so the stored requested count is not overwritten by the
            // computed one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of zero means the view is not laid out yet. The listener retries once layout
        // happens and then removes itself, so it runs only once.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            int measuredWidth = recyclerView.getWidth();
            // The ideal column width is the reference width split into the requested number of
            // columns.
            int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            // try span counts from the requested one upwards until the column width stops getting closer
            for (int extra = 0; extra < 9; extra++) {
                int newSpanCount = spanCount + extra;
                // For example, with width 2000 and target 600: 2 columns give a diff of 400, 3
                // give 66, and 4 give 100. Since 100 is worse than 66, the method returns 3.
                int diff = Math.abs((measuredWidth / newSpanCount) - targetColumnWidth);
                if (diff < bestDiff) {
                    bestSpanCount = newSpanCount;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestSpanCount;
                }
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes computeSpanCount return the requested count unchanged while
        // detached.
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // The requested count is stored only here, not by the internal recomputations.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
