/*
 * Single-method callback through which a lookup hands its TrackLookupResult back to whoever asked
 * for it.
 */
package com.galrimex.ya.syahidan.sholawat;

/**
 * Receives a track's tags on the main thread; null when none could be read.
 */
interface TrackLookupCallback
{
    void onResult(TrackLookupResult result);
}
