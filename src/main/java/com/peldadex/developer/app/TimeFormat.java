package com.peldadex.developer.app;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 61500 as "1:01".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // Locale.US keeps ASCII digits, and minutes don't wrap into hours, e.g. 3600000 gives
        // "60:00". Negative input shows "0:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
