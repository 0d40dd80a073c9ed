package com.peldadex.developer.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that automatically swaps the RecyclerView.Adapter to null when the RecyclerView is detached from window,
 * thus ensuring any memory reference to the original Adapter is released.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Swapping rather than setting to null with removal of views releases the adapter
        // reference once the view leaves the window; a reattached view shows no items until an
        // adapter is set again.
        swapAdapter(null, true);
    }
}
