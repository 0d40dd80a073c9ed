package com.peldadex.developer.app;

import android.app.Application;
import android.content.Context;

/**
 * The app: it holds the application context for the helpers that are called without one, and
 * the user's choice about personalized ads.
 */
public class AndromoApplication extends Application {
    /**
     * Set in onCreate and null until then, so callers check for null.
     */
    private static Context context;

    /** The user has not agreed to personalized ads, so ads are asked for without personalization. */
    boolean allowPersonalizedAds;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
