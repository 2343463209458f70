/*
 * Stand-in for the ad helper: no ad network, so no banner or interstitial is ever loaded.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    static void initialize() {
    }

    /** Leaves the ad container empty. */
    static void loadBanner(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
    }

    static void refresh() {
    }

    static void onInterstitialDone() {
    }
}
