/*
 * Stand-in for the Google Mobile Ads SDK's AdListener (ads are not rebuilt): the events an
 * InterstitialAd stand-in reports.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
