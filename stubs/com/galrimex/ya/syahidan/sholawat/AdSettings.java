/*
 * Stand-in for the ad settings: the placements the screens name.
 */
package com.galrimex.ya.syahidan.sholawat;

final class AdSettings {

    enum AdPlacement {
        CONTENT
    }
}
