/*
 * Stand-in for what the analytics agent calls back; the stand-in agent calls nothing.
 */
package com.flurry.android;

/**
 * No methods here, while the SDK's listener declares onSessionStarted.
 */
public interface FlurryAgentListener {
}
