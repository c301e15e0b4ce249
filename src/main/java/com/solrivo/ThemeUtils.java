/*
 * Resolves a context's theme attributes into colours and style ids. getThemeResId finds a style,
 * obtainTheme layers it over a context, and the two text-colour getters read colours from a
 * context themed that way. Every colour lookup goes through the private resolveColor, which reads
 * one attribute from a TypedArray.
 */
package com.solrivo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute holds, such as R.attr.colorPrimary.
     */
    public static int resolveColor(Context context, int attr) {
        // Returns 0 when the attribute is not set. That is also fully transparent black, so the
        // caller cannot tell the two cases apart.
        return resolveColor(context, attr, 0);
    }

    /**
     * The style a theme attribute points at, such as R.attr.toolbar_theme; 0 when it is not set.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // yields the final style id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context that sees the given style on top of the current theme.
     */
    public static Context obtainTheme(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /**
     * The primary text colour of a themed context, as drawn on a toolbar of that theme.
     */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of a themed context, or the fallback when the theme has none.
     */
    public static int getSecondaryColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // The array holds one attribute, so index 0 is the requested one. A colour state list
        // yields its default colour.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        // The TypedArray is recycled once the colour has been read, as the framework requires.
        values.recycle();
        return color;
    }
}
