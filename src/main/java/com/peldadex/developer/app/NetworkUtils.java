/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi. Both
 * checks go through activeNetwork(), which gives null when there is no application context, no
 * connectivity service or no active network; the checks read that null as not connected.
 */
package com.peldadex.developer.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network connection, read through the application context.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = AndromoApplication.getContext();
        ConnectivityManager manager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        // A connected network of any other type, such as mobile data, gives false here.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }
}
