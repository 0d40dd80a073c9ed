package com.peldadex.developer.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network's banner, as AdLoader places it in a screen.
 */
public abstract class BannerHelperBase {
    /** Whether a banner is ready to show. */
    protected abstract boolean isReady();

    protected abstract boolean attachBanner(Activity activity, View child);

    /** Shows the banner in the container at the position; false when nothing was shown. */
    public abstract boolean showInContainer(Activity activity, ViewGroup container, int position);

    /** The room the banner takes, in pixels; 0 reserves none. */
    protected abstract int getBannerHeight();
}
