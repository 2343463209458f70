/*
 * Looks up the theme resource a screen runs with, preferring the activity's own manifest theme
 * over the app's, then reads the theme_name attribute from that resource; callers pass
 * getThemeIndex's result on to getName.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/**
 * Finds the theme a screen runs with and its name.
 */
final class ThemeResolver {

    /**
     * The theme resource of the activity, or of the app for any other context.
     */
    static int getThemeIndex(Context context) {
        if (context instanceof Activity) {
            try {
                // Reads this activity's manifest entry; flag 0 asks for no extra metadata.
                int theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                // Zero means the activity declares no theme of its own, so the app-level theme is
                // used instead.
                if (theme != 0) {
                    return theme;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's theme
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The theme's theme_name.
     */
    static String getName(Context context, int themeIndex) {
        // The TypedArray has one slot, index 0, filled from the given theme resource, and it is
        // recycled before returning.
        TypedArray a = context.obtainStyledAttributes(themeIndex, new int[] { R.attr.theme_name });
        String name = a.getString(0);
        a.recycle();
        // A theme without theme_name yields an empty string, never null.
        return name != null ? name : "";
    }
}
