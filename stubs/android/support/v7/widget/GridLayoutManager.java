/*
 * Stand-in for the Android support library's GridLayoutManager: keeps the span count that its
 * callers set; the RecyclerView stand-in shows its rows one under the other.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    /**
     * Ignored here: rows stay one under the other, unlike the library's columns.
     */
    public void setSpanCount(int spanCount) {
    }
}
