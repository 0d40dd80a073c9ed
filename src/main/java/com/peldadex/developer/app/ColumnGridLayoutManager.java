/*
 * A grid layout manager that can widen its column count so that each column in the attached
 * RecyclerView stays close to the width one column would have across the full screen. The count is
 * recomputed on each attach. If the view has not been measured yet, a one-shot global layout
 * listener recomputes it after the first layout. The view is held weakly and cleared on detach.
 */
package com.peldadex.developer.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;
    /** The constructor's span count, the base that every computation starts from. */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * Only counts from defaultSpanCount up to defaultSpanCount + 8 are tried, so the result is
     * never below the default. For example, with a screen width of 1080, a default of 2 and a view
     * width of 1600, the target is 540. Two columns give 800 (off by 260) and three give 533 (off
     * by 7). Four give 400 (off by 140), which exceeds the previous difference, so the search
     * stops and picks 3.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int spanCount = defaultSpanCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null) {
            // A zero width would make every candidate width 0, so the default is returned for now
            // and the listener recomputes once the view has a width.
            if (recyclerView.getWidth() == 0) {
                // View has not yet been measured; wait for layout.
                recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.shouldAdaptColumns(context)) {
                    int desiredSpanWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
                    final int MAX_COLUMNS = 9;
                    int minDiff = Integer.MAX_VALUE;
                    int previousMinDiff = Integer.MAX_VALUE;
                    int bestSpanCount = defaultSpanCount;
                    for (int column = 0; column < MAX_COLUMNS; column++) {
                        int candidateColumnCount = defaultSpanCount + column;
                        int candidateSpanWidth = recyclerView.getWidth() / candidateColumnCount;
                        final int difference = Math.abs(candidateSpanWidth - desiredSpanWidth);
                        if (difference < minDiff) {
                            minDiff = difference;
                            bestSpanCount = candidateColumnCount;
                        }
                        else if (difference > previousMinDiff) {
                            break; // Differences are growing again; stop searching.
                        }
                        previousMinDiff = difference;
                    }
                    spanCount = bestSpanCount;
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Each attach starts from the constructor's value, not from the previous result.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept in step with the superclass so subclasses can read the applied count.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
            // deprecated name. Removing the listener first makes it run once.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager =
                (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(baseSpanCount));
        }
    }
}
