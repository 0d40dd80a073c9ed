/*
 * Stand-in for the Android support library's LinearLayoutManager: scrolls the ListView that the
 * RecyclerView stand-in is, and reads its first fully shown row.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        View first = recyclerView == null ? null : recyclerView.getChildAt(0);
        if (first == null) {
            return RecyclerView.NO_POSITION;
        }
        // Only the top edge is checked; the library also requires the bottom shown.
        if (first.getTop() >= recyclerView.getPaddingTop()) {
            return recyclerView.getFirstVisiblePosition();
        }
        return recyclerView.getChildCount() > 1 ? recyclerView.getFirstVisiblePosition() + 1 : RecyclerView.NO_POSITION;
    }
}
