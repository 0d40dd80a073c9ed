package com.peldadex.developer.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of an in-process service: the client takes the service itself from serviceRef.
 */
public class LocalBinder<S> extends Binder {
    /**
     * Held weakly so the binder that clients keep does not keep the service alive; get() may then
     * return null.
     */
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
