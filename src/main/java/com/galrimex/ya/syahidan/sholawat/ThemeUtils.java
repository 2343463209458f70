/*
 * Static, stateless helpers that read colours and resource ids from a context's theme and derive a
 * contrasting or blended colour from packed ARGB ints.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and resources read from the current theme.
 */
final class ThemeUtils {

    /**
     * The colour of a theme attribute, or -1 when the theme has none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at a colour resource yields
        // the colour itself in data.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        // Read as a packed colour, -1 is 0xFFFFFFFF, opaque white.
        return -1;
    }

    /**
     * The resource a theme attribute points at, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text colour of a theme.
     */
    static int resolveTextColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
        // Falls back to black when the theme defines no primary text colour.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * Black for a light colour, white for a dark one.
     */
    static int getContrastColor(int color) {
        // Weighted sum of the channels scaled to 0..1; e.g. pure red 255 gives 0.299, not above
        // 0.5, so white is chosen, while mid grey 128 gives about 0.502, so black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour halfway between the two.
     */
    static int blendColors(int a, int b) {
        // Each channel, alpha included, is averaged with integer division that rounds down; e.g.
        // red 255 and 0 give 127.
        return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }
}
