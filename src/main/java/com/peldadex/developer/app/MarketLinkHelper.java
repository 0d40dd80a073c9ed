package com.peldadex.developer.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens app-store pages for Google Play sublinks such as "details?id=…", in the store the app is
 * built for (the store_flavour setting).
 */
public final class MarketLinkHelper {
    private MarketLinkHelper() {
    }

    private static String flavour() {
        Context context = AndromoApplication.getContext();
        // With no application context yet, the build counts as a Google Play build.
        return context != null ? context.getString(R.string.store_flavour) : "googleplay";
    }

    public static boolean isAmazonBuild() {
        return "amazon".equals(flavour());
    }

    public static boolean isCustomStoreBuild() {
        return "custom".equals(flavour());
    }

    /** The Amazon Appstore's id for a sublink, or "" when it has none. */
    public static String toAmazonId(String sublink) {
        // "details?id=a.b" becomes "android?p=a.b".
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + sublink.substring("details?id=".length());
        }
        // "developer?id=Name" becomes "android?s=Name&showAll=1".
        if (sublink.startsWith("developer?id=")) {
            return "android?s=" + sublink.substring("developer?id=".length()) + "&showAll=1";
        }
        return "";
    }

    /** The custom store's page for a sublink, or "" when no custom store is set. */
    public static String getCustomStoreUrl(Context context, String sublink) {
        String url = context.getString(R.string.custom_store_url);
        // The sublink is appended with no separator, so the configured URL has to end where the
        // sublink begins.
        return url.isEmpty() ? "" : url + sublink;
    }

    /** Opens the uri; when nothing can, the fallback web page; when nothing can either, a toast. */
    public static void openLink(Context context, String uri, String fallbackWebUrl) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            // The fallback is only tried when nothing can open the first uri.
            try {
                context.startActivity(viewIntent(context, fallbackWebUrl));
            } catch (ActivityNotFoundException again) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
