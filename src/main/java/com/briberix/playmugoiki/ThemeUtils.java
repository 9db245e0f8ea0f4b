package com.briberix.playmugoiki;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @param context Themed context
     * @param attr Colour attribute, e.g. R.attr.colorPrimary
     * @return The theme's colour for it; 0 (transparent) when the theme has none
     */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return (0);
        }
        if (value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT) {
            return (ContextCompat.getColor(context, value.resourceId));
        }
        return (value.data);
    }

    /**
     * @param context Themed context
     * @param attr Reference attribute, e.g. R.attr.toolbar_theme
     * @return The resource the theme points it at, or 0 when unset
     */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return (0);
        }
        return (value.resourceId);
    }

    /**
     * @param context Themed context
     * @param themeRes The toolbar's theme overlay
     * @return The toolbar's background colour: colorPrimary of the overlay over the theme
     */
    static int getToolbarColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] { R.attr.colorPrimary });
        try {
            return (a.getColor(0, 0));
        } finally {
            a.recycle();
        }
    }

    /**
     * @param color Background colour
     * @return Text colour that reads on it: 87% white on dark colours, 87% black on light ones
     */
    static int getContrastColor(int color) {
        // Perceived brightness (ITU-R BT.601 weights), 0..255
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return (brightness < 128 ? 0xDFFFFFFF : 0xDF000000);
    }

    /**
     * @param color Background colour
     * @param normalColor Colour of active items on it
     * @return Colour of inactive items: normalColor half way towards the background
     */
    static int getInactiveColor(int color, int normalColor) {
        return (Color.argb(Color.alpha(normalColor),
                (Color.red(color) + Color.red(normalColor)) / 2,
                (Color.green(color) + Color.green(normalColor)) / 2,
                (Color.blue(color) + Color.blue(normalColor)) / 2));
    }
}
