package com.velvevia.maher_zain.full_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adapts its span count to the width of its {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The {@link RecyclerView} to access through a weak reference in order to avoid any memory leaks.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The last span count set.
     */
    protected int spanCount;
    /**
     * The span count asked for, which every recomputation starts from.
     */
    protected final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.requestedSpanCount = spanCount;
    }

    /**
     * Gets the adequate span count based on the given columns count.
     *
     * @param originalSpanCount the desired span count
     * @return  the adequate span count based on the given columns count.
     */
    protected final int computeSpanCount(final int originalSpanCount) {
        // With no attached view there is nothing to measure, so the requested count is kept.
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) // in case we get null recycler view
            return originalSpanCount;

        // The width is 0 before the first layout; the listener recomputes once the view is
        // measured. Each such call adds another listener, and each listener removes itself after
        // its first callback.
        if(recyclerView.getWidth() == 0) {

            // Add global layout listener to get the recycler view width and recalculate adequate columns count.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));

            // Return the same column count initially set
            return originalSpanCount;
        }

        // The new span count can be calculated directly from the recycler view width.

        final Context context = recyclerView.getContext();

        // Only landscape adapts; in portrait the requested count is returned unchanged.
        if (DisplayUtils.isLandscape(context)) {
            final int screenWidth = recyclerView.getWidth();

            // The desired column width for the original span count.
            final int desiredColumnWidth = DisplayUtils.getReferenceWidth(context) / originalSpanCount;

            // originalSpanCount must be positive because it divides the reference width. Example:
            // a reference width of 1080 and 3 columns give a desired width of 360. At a view width
            // of 1920, 3 to 6 columns give widths 640, 480, 384 and 320, with differences 280,
            // 120, 24 and 40, so 5 is returned.
            int closestColumnsCount = originalSpanCount;
            int oldDifference = Integer.MAX_VALUE;
            int newDifference;

            // Try up to nine column counts, starting from the original one, and keep the one whose
            // column width is the closest to the desired one.
            int index = 0;
            int sensitivityMargin = 9;
            while(index < sensitivityMargin) {
                int columns = originalSpanCount + index; // increment the number of columns

                // detect the closest column width possible
                newDifference = Math.abs(screenWidth / columns - desiredColumnWidth); // the least is the closest to the desired columns width

                // An equal difference neither updates nor stops the search; the first rise after a
                // fall ends it early.
                if(newDifference < oldDifference) {
                    oldDifference = newDifference;
                    closestColumnsCount = columns;
                } else if(newDifference > oldDifference) {
                    return closestColumnsCount;
                }

                index++;
            }
            return closestColumnsCount;
        }

        return originalSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Recomputation starts from the constructor argument, not from the already adapted
        // spanCount, so attaching again gives the same count.
        recyclerViewRef = new WeakReference<>(view);

        // Recalculate adequate span count and set it.
        setSpanCount(computeSpanCount(this.requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A self-removing global layout listener used to recalculate the adequate span count for a
     * {@link GridLayoutManager} once the {@link RecyclerView} has been laid out.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener (RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN). The listener is
            // removed before recomputing so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view's layout manager is still a GridLayoutManager.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            // Recalculate column width and set the new column count...
            gridLayoutManager.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
