package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public class ThemeUtils {

    /**
     * The colour a theme attribute gives, or 0 when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource id a theme attribute points at, such as a style, or 0 when the theme has none.
     */
    public static int resolveAttribute(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if(context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the style themeResId laid over its theme.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of the context's theme, or color when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int color) {
        return getColor(context, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, defaultColor);
        }
        finally {
            array.recycle();
        }
    }
}
