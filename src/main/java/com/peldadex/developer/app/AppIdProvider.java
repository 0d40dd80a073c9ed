package com.peldadex.developer.app;

import android.content.Context;

/**
 * The app's identity for texts such as "Listening to …": the resource id of its name.
 */
public final class AppIdProvider {
    private AppIdProvider() {
    }

    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id) {
        // labelRes is 0 when the label is a plain string rather than a resource; then the loaded
        // label is used.
        return id != 0 ? context.getString(id) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
