/*
 * Per-uri record of the audio cache: setters add or update a uri's CacheItem, queries read it, a
 * listener hears of status changes, and allocatePath fixes where a uri's file is kept.
 */
package com.galrimex.ya.syahidan.sholawat;

import com.galrimex.ya.syahidan.sholawat.CacheItem.CacheStatus;

/**
 * Tracks audio files kept on the device, one CacheItem per uri.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String uri, CacheStatus status);
    }

    CacheItem getItem(String uri);

    String getDirectory();

    void setListener(StatusListener listener);

    void setPriority(String uri, int priority);

    void setPriorityStatus(String uri, int priority, CacheStatus status);

    void setStatus(String uri, CacheStatus status);

    void setTempPath(String uri, String tempPath);

    void setCached(String uri, boolean cached);

    void setPlayPosition(String uri, int position);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    CacheStatus getStatus(String uri);

    String getPath(String uri);

    String getFileName(String path);

    String allocatePath(String uri);
}
