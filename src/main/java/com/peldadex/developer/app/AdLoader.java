package com.peldadex.developer.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Puts a banner in a screen's ad container: the first of the app's banner helpers that shows one
 * takes the container; when none does, the container takes no room.
 */
public final class AdLoader {
    private static final BannerHelperBase[] helpers = {
            new NoOpBannerHelper(), new NoOpBannerHelper2(), new NoOpBannerHelper3(), new NoOpBannerHelper4()};
    /**
     * Weak, so the last screen and its views are not kept alive for refresh; once they are
     * collected, refresh hands load a null and nothing happens.
     */
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static WeakReference<ViewGroup> lastContainer = new WeakReference<>(null);

    private AdLoader() {
    }

    public static void load(Activity activity, ViewGroup container) {
        if (activity == null || container == null) {
            return;
        }
        lastActivity = new WeakReference<>(activity);
        lastContainer = new WeakReference<>(container);
        // The array's order is the order of preference.
        for (BannerHelperBase helper : helpers) {
            if (helper.showInContainer(activity, container, 0)) {
                container.setVisibility(View.VISIBLE);
                return;
            }
        }
        container.setVisibility(View.GONE);
    }

    /** Loads the last screen's banner again. */
    public static void refresh() {
        load(lastActivity.get(), lastContainer.get());
    }
}
