package com.quaderio.kicauan_pleci_gacor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute names, or 0 when the theme lacks it. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array is released even when reading the colour throws.
            values.recycle();
        }
    }

    /** The resource that a theme attribute names, or 0 when the theme lacks it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the end, so resourceId is the final resource and not
        // an attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context context) {
        // The fallback -1 is opaque white (0xFFFFFFFF).
        return color(context, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryForegroundColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }
}
