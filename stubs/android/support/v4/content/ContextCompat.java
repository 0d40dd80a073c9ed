/*
 * Stand-in for the Android support library's ContextCompat: the platform's Context methods.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // Needs API 26; the library falls back to startService below it.
        return context.startForegroundService(intent);
    }
}
