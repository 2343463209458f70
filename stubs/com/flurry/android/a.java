/*
 * Stand-in for the analytics agent: it takes the app version, the configuration and the listener,
 * and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class a {

    /** What the agent calls back. */
    public interface Listener {
    }

    /** Sets the app version. */
    public static void a(String appVersion) {
    }

    /** Starts the agent. */
    public static void a(Listener listener, boolean logEnabled, int logLevel, long sessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean performanceMetrics,
            boolean includeBackgroundSessions, Context context, String apiKey) {
    }

    /** The agent's configuration. */
    public static final class a_2 {
        public static Listener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public boolean h;
    }
}
