package com.mivorio.dev665280.app722722;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the theme the app theme names in an attribute, e.g. R.attr.toolbar_theme,
 * for the pages' player controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme (style) resource the attribute of the context's theme refers to, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme applied on top of its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /** The colour the theme tints controls with (colorControlNormal), or the given colour. */
    public static int getTintColor(Context themedContext, int defaultColor) {
        return getColor(themedContext, R.attr.colorControlNormal, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
