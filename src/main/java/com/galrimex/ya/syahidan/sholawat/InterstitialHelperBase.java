/*
 * Runs a caller's continuation around an interstitial ad at a moment chosen by the subclass's
 * getState(): at once, right after loadAd, after a load attempt, or after an attempt or a cancel.
 * show stores the continuation; subclasses report the outcome through finishAttempt or
 * finishCancel, and each path notifies AdHelper.onInterstitialDone. Separately, static members
 * track audio playback: one broadcast receiver per process stores the current item on a
 * paused-state broadcast while pendingItemUpdate is set.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Null means unregistered; register checks it to avoid registering twice, and unregister
     * resets it even when the platform rejects the receiver, so a later register works.
     */
    private static AudioServiceReceiver audioReceiver;
    static boolean pendingItemUpdate;
    static boolean hasPendingShow;
    static AudioItem currentItem;
    static Context appContext;

    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ya.syahidan.sholawat.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }
    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    /**
     * Set true by the constructor.
     */
    boolean enabled;

    protected InterstitialHelperBase() {
        enabled = true;
    }

    protected abstract int getState();
    protected abstract void load();
    protected abstract boolean loadAd(Activity activity);
    protected abstract boolean isReady();
    protected abstract boolean canShow(Activity activity);

    private Runnable pendingAction;

    /**
     * The action is cleared before it runs, so each continuation runs at most once and one that
     * calls show() again keeps the continuation it stores.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    // The state decides at which point the pending action runs
    public final boolean show(Activity activity, Runnable adFinished) {
        // Replaces any continuation stored by an earlier call.
        pendingAction = adFinished;
        if (getState() == AdState.IMMEDIATE) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }
        boolean shown = loadAd(activity);
        // If the ad was not shown, the continuation runs now (IMMEDIATE ran it above), so the
        // caller always gets it back.
        if ((!shown && getState() != AdState.IMMEDIATE) || getState() == AdState.AFTER_SHOW) {
            // For AFTER_SHOW the continuation runs here as soon as loadAd returns, even when the
            // ad was shown.
            runPendingAction();
            AdHelper.onInterstitialDone();
        }
        return shown;
    }

    protected void onHidden() {
    }

    /**
     * The continuation runs only for the two after-attempt states, but AdHelper is notified in
     * every state; running clears it, so a repeated finish call does not run it twice.
     */
    protected final void finishAttempt() {
        if (getState() == AdState.AFTER_ATTEMPT || getState() == AdState.AFTER_ATTEMPT_OR_CANCEL) {
            runPendingAction();
        }
        AdHelper.onInterstitialDone();
    }

    protected final void finishCancel() {
        // Only AFTER_ATTEMPT_OR_CANCEL runs the continuation on cancel; for the other states it
        // stays stored until the next show replaces it.
        if (getState() == AdState.AFTER_ATTEMPT_OR_CANCEL) {
            runPendingAction();
        }
        AdHelper.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.galrimex.ya.syahidan.sholawat.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                    String statusName = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.STATE");
                    // The state extra must hold the exact name of a PlaybackState constant,
                    // because valueOf accepts nothing else.
                    switch (AudioService.PlaybackState.valueOf(statusName)) {
                        case Paused:
                            // The item is copied only on a paused state while an update is
                            // requested, and the flag is cleared so each request takes one item.
                            if (pendingItemUpdate) {
                                currentItem = intent.getParcelableExtra("com.galrimex.ya.syahidan.sholawat.extra.CURRENT_ITEM");
                                pendingItemUpdate = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
