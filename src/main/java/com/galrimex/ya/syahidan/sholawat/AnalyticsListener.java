package com.galrimex.ya.syahidan.sholawat;

import com.flurry.android.FlurryAgentListener;

/**
 * The analytics agent's listener; the app does not act on the agent's callbacks.
 */
final class AnalyticsListener implements FlurryAgentListener {
}
