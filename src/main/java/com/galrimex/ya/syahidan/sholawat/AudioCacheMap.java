/*
 * Entries are created on demand by track whenever a setter or allocatePath touches a uri. getItem
 * and the other reads never add an entry; they fall back to the shared empty CacheItem. setStatus
 * is the only change reported to the listener. writeToParcel and CREATOR must keep the same field
 * order, because that parcel is also what AudioCacheSaver writes to disk and AudioCacheLoader
 * reads back. The listener is not part of it.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galrimex.ya.syahidan.sholawat.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from uri to CacheItem, with its files in a cache folder of the app.
 * It is Parcelable so it can be handed to AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * Built through the private constructor, so creating it never reads the app context the way
     * the public constructor does.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap("");

    private final String directory;
    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    /**
     * A map whose files go to the "audio" folder of the app's external cache, or of its internal
     * one when there is no external storage.
     */
    public AudioCacheMap() {
        this(cacheFolder());
    }

    private AudioCacheMap(String directory) {
        this.directory = directory;
    }

    /**
     * Reads AndromoApplication.getAppContext, so the public constructor depends on that context
     * being available.
     */
    private static String cacheFolder() {
        Context context = AndromoApplication.getAppContext();
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, "audio").getPath();
    }

    /**
     * Adds a fresh CacheItem when the uri is new, so every setter that goes through here also
     * starts tracking its uri.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An untracked uri reads the shared empty item: status NONE, path "", not cached.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPriority(String uri, int priority) {
        track(uri).priority = priority;
    }

    @Override
    public void setPriorityStatus(String uri, int priority, CacheStatus status) {
        setPriority(uri, priority);
        setStatus(uri, status);
    }

    /**
     * The listener hears of every change of status.
     */
    @Override
    public void setStatus(String uri, CacheStatus status) {
        CacheItem item = track(uri);
        // A repeat of the current status is skipped, so one state never reaches the listener twice
        // in a row.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setTempPath(String uri, String tempPath) {
        track(uri).tempPath = tempPath;
    }

    @Override
    public void setCached(String uri, boolean cached) {
        track(uri).isCached = cached;
    }

    @Override
    public void setPlayPosition(String uri, int position) {
        track(uri).playPosition = position;
    }

    @Override
    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).isCached;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * Example: "http://host/music/a.mp3?x=1" gives "a.mp3".
     */
    @Override
    public String getFileName(String path) {
        String name = Uri.parse(path).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * The uri's file in the cache folder, named after the uri's hash and file name so that two
     * uris never share a file.
     */
    @Override
    public String allocatePath(String uri) {
        CacheItem item = track(uri);
        // The path is fixed on first allocation and reused afterwards, also after a reload from a
        // parcel. Example: uri "a" has hashCode 97, hex 61, and gets "61_a" inside directory.
        if (item.path.length() == 0) {
            item.path = new File(directory, Integer.toHexString(uri.hashCode()) + "_" + getFileName(uri)).getPath();
        }
        return item.path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.tempPath);
            // The status is stored by name and CREATOR reads it back with valueOf, so renaming a
            // constant stops older saved data from loading.
            out.writeString(item.status.name());
            // The boolean is stored as 1 or 0.
            out.writeInt(item.isCached ? 1 : 0);
            out.writeInt(item.priority);
            out.writeInt(item.playPosition);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            // The count written by writeToParcel drives the loop, and each entry's fields are read
            // in exactly the order they were written.
            for (int i = in.readInt(); i > 0; i--) {
                // Fields are set directly rather than through setStatus, so no listener is called
                // while a map is rebuilt.
                CacheItem item = map.track(in.readString());
                item.path = in.readString();
                item.tempPath = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.isCached = in.readInt() == 1;
                item.priority = in.readInt();
                item.playPosition = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
