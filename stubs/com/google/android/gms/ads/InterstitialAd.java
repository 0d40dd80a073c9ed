/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (ads are not rebuilt): an ad with an ad
 * unit id loads and reports loaded on the main thread, one without fails as an invalid request;
 * showing a loaded ad reports it opened, then closed after it has stood for SHOWN_MILLIS.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class InterstitialAd {
    static final long SHOWN_MILLIS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (TextUtils.isEmpty(adUnitId)) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    loaded = true;
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        adListener.onAdOpened();
        // Closes on its own after SHOWN_MILLIS; the library waits for the user to dismiss it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adListener.onAdClosed();
            }
        }, SHOWN_MILLIS);
    }
}
