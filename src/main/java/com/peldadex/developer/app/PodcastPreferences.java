package com.peldadex.developer.app;

import android.content.Context;

/**
 * The player settings of the app's screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app streams every track; it has no other player type. */
    public static PlayerType getPlayerType(Context context) {
        // Always STREAM, whatever the context, so callers need no other branch.
        return PlayerType.STREAM;
    }
}
