package com.peldadex.developer.app;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and sizes of the screens, read from their themes.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Whether grids widen their column count to the screen; a setting of the app. */
    public static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adapt_columns);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The style an attribute of the context's theme points at, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Zero when the attribute is missing or holds a literal value rather than a reference.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The colour of an attribute of the context's theme, or 0 when it has none. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A reference goes through getColor, while a literal colour such as #ff0000 is the data
        // itself.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** The colour of text and icons drawn on the themed context's bar. */
    public static int getContrastColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of inactive icons: the primary colour halfway to the theme's secondary text. */
    public static int getSecondaryColor(Context themed, int primary) {
        int secondary = getThemeColor(themed, android.R.attr.textColorSecondary);
        int blended = 0;
        // Averages each byte, alpha included; e.g. 0xFFFFFFFF with 0xFF000000 gives 0xFF7F7F7F.
        // The masks keep each sum within 0..510, so halves never spill into the next byte.
        for (int shift = 0; shift < 32; shift += 8) {
            blended |= ((((primary >>> shift) & 0xff) + ((secondary >>> shift) & 0xff)) / 2) << shift;
        }
        return blended;
    }
}
