/*
 * Stand-in for the ad states: when an interstitial's continuation runs.
 */
package com.galrimex.ya.syahidan.sholawat;

final class AdState {

    static final int IMMEDIATE = 0;
    static final int AFTER_SHOW = 1;
    static final int AFTER_ATTEMPT = 2;
    static final int AFTER_ATTEMPT_OR_CANCEL = 3;
}
