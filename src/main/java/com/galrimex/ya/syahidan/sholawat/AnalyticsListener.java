package com.galrimex.ya.syahidan.sholawat;

/**
 * The analytics agent's listener; the app does not act on the agent's callbacks.
 */
final class AnalyticsListener implements com.flurry.android.a.Listener {
}
