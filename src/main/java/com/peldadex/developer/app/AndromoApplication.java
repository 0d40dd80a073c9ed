package com.peldadex.developer.app;

import android.app.Application;
import android.content.Context;

/**
 * The app: it holds the application context for the helpers that are called without one.
 */
public class AndromoApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
