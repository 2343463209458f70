/*
 * A mutable record that AudioCacheMap fills in for each uri. An empty path means no file has been
 * allocated, and status starts at NONE.
 */
package com.galrimex.ya.syahidan.sholawat;

/**
 * What the audio cache knows of one uri.
 */
public final class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    String tempPath = "";
    CacheStatus status = CacheStatus.NONE;
    boolean isCached;
    int priority;
    int playPosition;

    /**
     * The item of an untracked uri; shared, so it is only read.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
