/*
 * The nested Holder class is initialised by the JVM on first access, which yields exactly one
 * instance without explicit locking.
 */
package com.galrimex.ya.syahidan.sholawat;

/**
 * The app's tracking provider, created once on first use of its holder.
 */
final class TrackingProvider {

    static final class Holder {
        static final TrackingProvider INSTANCE = new TrackingProvider();
    }
}
