/*
 * Reads versionName from the app's own PackageInfo through the package manager.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version from its manifest.
 */
final class VersionHelper {

    /**
     * Returns "" when the package can't be read.
     */
    static String getVersionName(Context context) {
        try {
            // Flag 0 requests the basic package info, which is all versionName needs.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
