/*
 * Fills the InterstitialHelperBase slots with a helper that never loads or shows an ad: every
 * boolean method returns false, getAdType returns AdType.NONE, and release is empty because no ad
 * object is ever held.
 */
package com.peldadex.developer.app;

import android.app.Activity;

/**
 * Interstitial helper that never loads or shows an ad.
 *
 */
public final class NoOpInterstitialHelper3 extends InterstitialHelperBase {

    // Overridden functions for InterstitialHelperBase

    @Override
    protected boolean loadInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean show(final Activity activity) {
        return false;
    }

    @Override
    protected int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected void release() {
    }

}
