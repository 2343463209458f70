/*
 * Stand-in for the analytics agent: it takes the app version, the configuration and the listener,
 * and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    public static void setVersionName(String versionName) {
    }

    /** The agent's configuration; build starts the agent with it. */
    public static class Builder {

        public Builder withListener(FlurryAgentListener listener) {
            return this;
        }

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        /**
         * Empty, so unlike the SDK the key is ignored and no agent starts.
         */
        public void build(Context context, String apiKey) {
        }
    }
}
