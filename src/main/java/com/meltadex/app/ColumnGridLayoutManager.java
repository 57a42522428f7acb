package com.meltadex.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts its span count to the width of the attached
 * RecyclerView, so that each column comes as close as possible to an ideal width
 * @see GridLayoutManager
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so this manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Overridden to remember the last span count that was set
     *
     * @param spanCount new span count
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered so the next attach or layout pass starts from the last value a caller set.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // In case of multiple recyclerViews attached, we only care about the last one
        this.recyclerViewRef = new WeakReference<>(recyclerView);

        // Starts from the span count a caller set; the adjusted count is set through super, so
        // it is not remembered and the next attach starts from the same count again.
        final int newSpanCount = calculateSpanCount(this.spanCount);
        /**
         * NOTE: If this LayoutManager is a member of the Views tree,
         * GridLayoutManager setSpanCount will cause a relayout
         */
        super.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Calculates the desired span count algorithmically
     *
     * @param defaultValue span count to start from and to fall back to
     * @return calculated span count
     */
    protected final int calculateSpanCount(int defaultValue) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultValue;
        }

        final int width = recyclerView.getWidth();
        // Width is 0 before the first layout. The listener repeats the calculation once a width
        // exists.
        if (width == 0) {
            // Not laid out yet: calculate again once the layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return defaultValue;
        }

        final Context context = recyclerView.getContext();

        if (DisplayUtils.shouldAdjustColumns(context))
        {
            // defaultValue must be positive. Example: reference width 1200 with 3 columns gives an
            // ideal of 400. On a 1000-wide view, 3 columns give a difference of 67 and 4 give 150,
            // so the loop stops and keeps 3.
            final int idealColumnWidth      = DisplayUtils.getReferenceWidth(context) / defaultValue;
            final int columnCountRange      = 9;

            /**
             * Start with the default column count and try the higher ones, keeping the one
             * whose column width is closest to the ideal width. Stop as soon as the
             * difference starts growing.
             */
            int leastDifference = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;
            int recommendedColumnCount = defaultValue;

            // Tries at most nine counts, from defaultValue to defaultValue + 8.
            for (int i = 0; i < columnCountRange; i++)
            {
                final int columnCount = defaultValue + i;
                final int difference = Math.abs(width / columnCount - idealColumnWidth);

                if (difference < leastDifference)
                {
                    leastDifference = difference;
                    recommendedColumnCount = columnCount;
                }
                else if (difference > lastDifference)
                {
                    break;
                }

                // For the next iteration
                lastDifference = difference;
            }
            return recommendedColumnCount;
        }
        else
        {
            return defaultValue;
        }
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                @SuppressWarnings("deprecation")
                final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                // Removed first so the listener runs only once. The span change below causes
                // another layout.
                observer.removeGlobalOnLayoutListener(this);
            } else {
                final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(this);
            }

            // Uses the outer manager's remembered span count, and sets the result through super
            // so that count is kept.
            final int newSpanCount = calculateSpanCount(spanCount);
            ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
        }
    }
}
