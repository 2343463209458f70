/*
 * Looks up the connectivity service through the application context, so callers pass no context.
 * isNetworkAllowed adds the background-data restriction check to the plain connected check.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the connectivity service about the network.
 */
final class NetworkUtils {

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Connected, and the user has not restricted this app's background data.
     */
    static boolean isNetworkAllowed() {
        // Only the ENABLED status blocks the network; the disabled and whitelisted statuses both
        // allow it.
        return isConnected() && connectivity().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
