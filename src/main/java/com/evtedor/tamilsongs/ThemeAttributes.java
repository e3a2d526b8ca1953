/*
 * Looks up single theme attributes through obtainStyledAttributes on the given context and returns
 * a fallback, or 0, when the theme sets none. It also wraps a context with a theme overlay.
 */
package com.evtedor.tamilsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

// Reads colours and resource ids from the current theme
public class ThemeAttributes {

    private static int color(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        // TypedArrays are pooled, so each one is recycled once its single value has been read.
        a.recycle();
        return color;
    }

    /**
     * The colour the theme gives attr, or 0 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        // A theme colour that is itself 0 (transparent) cannot be told apart from a missing one.
        return color(context, attr, 0);
    }

    /**
     * The resource id (a style, for example) the theme gives attr, or 0 when it gives none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /**
     * The context with the theme overlay themeRes applied on top of its own theme.
     */
    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int primaryTextColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    public static int secondaryTextColor(Context context, int fallback) {
        // Unlike primaryTextColor, this lets the caller choose the colour used when the theme sets
        // none.
        return color(context, android.R.attr.textColorSecondary, fallback);
    }
}
