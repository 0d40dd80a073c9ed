package com.peldadex.developer.app;

/**
 * The ad network an interstitial helper shows ads from.
 */
public final class AdType {
    /**
     * Plain int constants; NONE is 0, so an int field that is never set means no network.
     */
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
