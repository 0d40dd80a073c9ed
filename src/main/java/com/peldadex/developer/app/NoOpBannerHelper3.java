/*
 * Fills the BannerHelperBase slots with a helper that never has a banner: isReady, attachBanner
 * and showInContainer all return false, and getBannerHeight returns zero, so no space is reported
 * for a banner.
 */
package com.peldadex.developer.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner helper that never shows a banner.
 *
 */
public final class NoOpBannerHelper3 extends BannerHelperBase {

    // Overridden functions for BannerHelperBase

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean attachBanner(Activity activity, View child) {
        return false;
    }

    @Override
    public boolean showInContainer(Activity activity, ViewGroup container, int position) {
        return false;
    }

    @Override
    protected int getBannerHeight() {
        return 0;
    }
}
