/*
 * Runs as an Android service that keeps an AudioCacheMap of remote audio URIs and answers the
 * AudioCache calls by passing them to it, with neutral defaults once the map is gone. Downloads,
 * cache saves and cache loads go to the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services by intent. Their reply broadcasts return through three inner receivers, which update
 * the map and send this service's own AudioCache broadcasts. Status changes raised by the map are
 * bridged to a STATUS_CHANGE broadcast and to the listener set through setListener. The saving,
 * savingFile, loadingFile and pendingFile fields order saves and loads, so a load asked for during
 * a save starts only after the saver replies. onCreate registers the receivers; onDestroy
 * unregisters them, requests a save to the last loaded file and then drops the map.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.galrimex.ya.syahidan.sholawat.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Name of the last cache file whose load completed; onDestroy saves to it, and until a load
     * succeeds it stays empty, so that save does nothing.
     */
    String loadedFile = "";
    /**
     * A load requested while a save is in flight, empty when none; each new request overwrites it,
     * so only the latest one is kept.
     */
    String pendingFile = "";
    /**
     * Starts as a fresh map, is swapped for the map carried in a LOADED reply and is set to null
     * in onDestroy, which is why the delegating methods check it.
     */
    AudioCache cache = new AudioCacheMap();
    /**
     * Outside observer; the bridge installed on each map reads this field on every change, so
     * setting it later still works after the map has been replaced.
     */
    private StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from the moment a save starts until the saver's reply for savingFile arrives; while it
     * is set, loadCache parks requests in pendingFile.
     */
    private boolean saving;
    /**
     * Name of the save in flight, empty when idle; saver replies carrying any other name fail the
     * equals test and are ignored.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Plays the same role for loads: a loader reply is acted on only when its name equals this
     * field.
     */
    private String loadingFile;
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    /**
     * This and the other AudioCache methods that delegate to cache fall back to neutral answers
     * (empty item, empty string, NONE, false, or doing nothing) while cache is null, as it is
     * after onDestroy.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPriority(String uri, int priority) {
        if (cache != null) {
            cache.setPriority(uri, priority);
        }
    }

    @Override
    public final void setPriorityStatus(String uri, int priority, CacheStatus status) {
        if (cache != null) {
            cache.setPriorityStatus(uri, priority, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setTempPath(String uri, String tempPath) {
        if (cache != null) {
            cache.setTempPath(uri, tempPath);
        }
    }

    @Override
    public final void setCached(String uri, boolean cached) {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    @Override
    public final void setPlayPosition(String uri, int position) {
        if (cache != null) {
            cache.setPlayPosition(uri, position);
        }
    }

    /**
     * Returns true when the file is already on disk (after setting READY and broadcasting
     * ALREADY_IN_CACHE) or when a download was started. It returns false for a null map, a null or
     * empty URI, or no network connection. Example: overwrite false, URI marked cached but its
     * file deleted, network up: the exists test fails and a fresh download is queued.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The overwrite flag only decides whether this shortcut may be taken; the downloader
            // itself is sent OVERWRITE false either way.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                // A cached mark alone is not enough; the file must still exist at the stored path.
                if (new File(path).exists()) {
                    // already cached
                    cache.setStatus(fromUri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", fromUri);
                    intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH", path);
                    intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // With no connection nothing is queued and the status is left as it was.
            if (NetworkUtils.isConnected()) {
                // QUEUED is set before the downloader starts; its DOWNLOADING, DOWNLOADED,
                // CANCELLED or ERROR replies move the status on later.
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                // The directory must exist before the downloader writes into it; the mkdirs result
                // is ignored because it is also false when the directory already exists.
                File cacheDir = new File(cache.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();// create cache dir
                // allocatePath and setTempPath run before getPath is read for TO_PATH; keep that
                // order if the way paths are stored changes.
                String path = cache.allocatePath(fromUri);
                cache.setTempPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", fromUri);
                intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.ACCEPT_HEADER", "audio/*");
                // AUTOPLAY travels through the downloader and comes back in its DOWNLOADED reply,
                // where FileDownloaderReceiver copies it into this service's DOWNLOADED broadcast.
                intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.galrimex.ya.syahidan.sholawat.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a generic ERROR with an empty FILE extra; used when a save or load fails, or when a
     * download error carries no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Called by the bridge listener for each status change the map reports; the status is sent as
     * its enum name string.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.STATUS", status.name());
        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isTracked(String uri) {
        return cache != null && cache.isTracked(uri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String path) {
        return cache != null ? cache.getFileName(path) : "";
    }

    @Override
    public final String allocatePath(String fromUri) {
        return cache != null ? cache.allocatePath(fromUri) : "";
    }

    /**
     * Hands the whole map to AudioCacheSaver in the intent and marks the save as in flight; null
     * or empty names are ignored. A repeat request for the name being saved starts nothing, while
     * a different name starts a second save and replaces savingFile. Example: saveCache("a") then
     * saveCache("a") does nothing more; saveCache("b") starts another save, and only b's reply
     * clears saving.
     */
    final void saveCache(String cacheObjectFileName) {
        if (cacheObjectFileName != null && cacheObjectFileName.length() > 0) {
            if (cache != null) {
                if (!cacheObjectFileName.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The cast relies on the field holding an AudioCacheMap, which is what the
                    // initializer, onCreate and the loader receiver put there.
                    intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME", cacheObjectFileName);
                    saving = true;
                    savingFile = cacheObjectFileName;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file or defers it while a save runs. Example: a save
     * of x is in flight and loadCache("y") sets pendingFile to y; the SAVED reply for x clears
     * saving and calls loadCache("y"), which now starts the loader.
     */
    final void loadCache(String cacheObjectFileName) {
        if (cacheObjectFileName != null && cacheObjectFileName.length() > 0) {
            if (cache != null) {
                // Same rule as saveCache: a repeat request for the file being loaded is dropped,
                // and a new name makes replies for the earlier load be ignored. During a save the
                // load waits in pendingFile; the saver's reply starts it.
                if (saving) {
                    pendingFile = cacheObjectFileName;
                } else if (!cacheObjectFileName.equals(loadingFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME", cacheObjectFileName);
                    loading = true;
                    loadingFile = cacheObjectFileName;
                    startService(intent);
                    // Clears a deferred request for this same file so it is not started a second
                    // time later.
                    if (cacheObjectFileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true once the URI is marked cached, even when its stored path is empty and nothing
     * is done. It returns false for a null map, a null or empty URI, no connection or an uncached
     * URI. The file is removed on a FileDeleter task, so the map update and the DELETED or ERROR
     * broadcast happen later, in the callback.
     */
    public final boolean deleteAudioFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {

                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // After onDestroy there is no map left to update.
                                        if (cache != null) {
                                            cache.setCached(fromUri, false);
                                            // The entry stays tracked with cached false and status
                                            // READY, so a later queueDownload skips the cached
                                            // shortcut and downloads again.
                                            cache.setStatus(fromUri, CacheStatus.READY);
                                        }
                                        Intent intent = new Intent();
                                        intent.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH", path);
                                        sendBroadcast(intent);
                                    } else {
                                        // A failed delete leaves the map untouched and reports the
                                        // localized message under ERROR_MESSAGE, with the URI
                                        // under FILE.
                                        String msg = getString(R.string.unable_to_delete_file, path);
                                        Intent intent = new Intent();
                                        intent.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.ERROR_MESSAGE", msg);
                                        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILE", fromUri);
                                        sendBroadcast(intent);
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A file already missing from disk resets the entry the same way as a
                            // successful delete, but no DELETED broadcast is sent.
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Announces a cancelled cache save or load by file name; download cancellations only change
     * the item status and do not use it.
     */
    final void broadcastCancelled(String cacheObjectFileName) {
        Intent intent = new Intent();
        intent.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME", cacheObjectFileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again after
     * all of them had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Makes sure there is a usable map, installs the status bridge on it and registers the three
     * reply receivers. Each receiver is registered only while its field is null, and registering
     * the saver or loader receiver also resets that side's in-flight state.
     */
    @Override
    public void onCreate() {
        // AudioCacheMap.EMPTY is replaced as well, so the service starts on its own map rather
        // than that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The bridge turns each status change the map reports into a STATUS_CHANGE broadcast, then
        // forwards it to listener; the loader receiver installs the same bridge on each map it
        // receives.
        cache.setListener(new AudioCache.StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheStatus status) {
                broadcastStatus(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ya.syahidan.sholawat.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.galrimex.ya.syahidan.sholawat.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.galrimex.ya.syahidan.sholawat.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ya.syahidan.sholawat.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.galrimex.ya.syahidan.sholawat.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.galrimex.ya.syahidan.sholawat.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts sent from
     * other apps are not delivered to them; older releases have no such flag and use the plain
     * overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered before cache is nulled, so no reply can reach a receiver that
     * uses cache without a null check. saveCache runs while cache is still set, because on a null
     * map it returns without doing anything.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        saveCache(loadedFile);
        if (cache != null) {
            // Detaching the bridge means the dropped map no longer feeds this service's broadcasts
            // or listener.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches start intents by action. DOWNLOAD reads OVERWRITE and AUTOPLAY with false
     * defaults. START, SET_ITEM and unknown actions only keep the service started.
     * START_NOT_STICKY means a killed service is not restarted until another start command
     * arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.galrimex.ya.syahidan.sholawat.AudioCache.action.START")) {
            // do nothing just start this service
        } else if (action.equals("com.galrimex.ya.syahidan.sholawat.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE both fall back to the same default file name, so
                // requests sent without a FILENAME extra save to and load from one file.
                cacheFileName = "com.galrimex.ya.syahidan.sholawat_cache.dat";
            }
            saveCache(cacheFileName);
        } else if (action.equals("com.galrimex.ya.syahidan.sholawat.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.galrimex.ya.syahidan.sholawat_cache.dat";
            }
            loadCache(cacheFileName);
        } else if (action.equals("com.galrimex.ya.syahidan.sholawat.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.galrimex.ya.syahidan.sholawat.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI");
            boolean forceOverwrite = intent.getBooleanExtra("com.galrimex.ya.syahidan.sholawat.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galrimex.ya.syahidan.sholawat.extra.AUTOPLAY", false);
            queueDownload(fromUri, forceOverwrite, autoplay);
        } else if (action.equals("com.galrimex.ya.syahidan.sholawat.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI");
            deleteAudioFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles the downloader's replies, applying each only when it names a non-empty URI the map
     * already tracks; replies for unknown URIs are dropped. DOWNLOADING and DOWNLOADED are re-sent
     * as this service's own broadcasts with the URI and path, while CANCELLED only changes the
     * status.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH", path);
                        sendBroadcast(broadcast);
                    }
                }
            }
            // This test is separate from the DOWNLOADING one above, but an action can equal only
            // one of these strings, so at most one branch runs.
            if ("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH");
                        // Marking the entry cached is what lets a later queueDownload take the
                        // already-cached shortcut, as long as the file is still on disk.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.galrimex.ya.syahidan.sholawat.extra.AUTOPLAY", false);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH", path);
                        broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheStatus.CANCELLED);
                    }
                }

            } else if ("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheStatus.ERROR);
                        // The downloader's message is passed on under the FILE extra; without a
                        // message, broadcastError sends an ERROR whose FILE is empty.
                        String errorMessage = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILE", errorMessage);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * SAVED, CANCELLED and ERROR replies whose name matches savingFile all end the save the same
     * way: announce the result, clear saving and savingFile, then start any load parked in
     * pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.ya.syahidan.sholawat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheObjectFileName = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
                if (cacheObjectFileName != null) {
                    if (cacheObjectFileName.equals(savingFile)) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME", cacheObjectFileName);
                        sendBroadcast(broadcast);
                        // saving must be false before loadCache runs; otherwise loadCache would
                        // park the name in pendingFile again and the following reset would erase
                        // it, losing the load.
                        saving = false;
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.galrimex.ya.syahidan.sholawat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheObjectFileName = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
                if (cacheObjectFileName != null) {
                    if (cacheObjectFileName.equals(savingFile)) {
                        broadcastCancelled(cacheObjectFileName);
                        saving = false;
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.galrimex.ya.syahidan.sholawat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheObjectFileName = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
                if (cacheObjectFileName != null) {
                    if (cacheObjectFileName.equals(savingFile)) {
                        broadcastError();
                        saving = false;
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * A reply counts only when it names loadingFile. On LOADED, the map carried in the reply
     * replaces the current one, so the earlier map and its entries are dropped. The name is kept
     * in loadedFile so onDestroy saves back to that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.ya.syahidan.sholawat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheObjectFileName = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
                if (cacheObjectFileName != null) {
                    if (cacheObjectFileName.equals(loadingFile)) {
                        loadedFile = cacheObjectFileName;
                        cache = (AudioCacheMap) intent.getParcelableExtra("com.galrimex.ya.syahidan.sholawat.extra.AUDIO_CACHE");
                        if (loadedFile.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // A fresh bridge goes onto the newly received map; without it, that map's
                        // status changes would reach neither broadcastStatus nor listener.
                        cache.setListener(new StatusListener() {
                            @Override
                            public final void onStatusChanged(String uri, CacheStatus status) {
                                broadcastStatus(uri, status);
                                if (listener != null) {
                                    listener.onStatusChanged(uri, status);
                                }
                            }
                        });

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast.LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME", cacheObjectFileName);
                        sendBroadcast(broadcast);
                        loading = false;
                        loadingFile = "";
                    }
                }
            } else if ("com.galrimex.ya.syahidan.sholawat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheObjectFileName = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
                if (cacheObjectFileName != null) {
                    if (cacheObjectFileName.equals(loadingFile)) {
                        // A cancelled or failed load leaves the current map and loadedFile
                        // unchanged and only clears the in-flight load.
                        broadcastCancelled(cacheObjectFileName);
                        loading = false;
                        loadingFile = "";
                    }
                }
            } else if ("com.galrimex.ya.syahidan.sholawat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheObjectFileName = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
                if (cacheObjectFileName != null) {
                    if (cacheObjectFileName.equals(loadingFile)) {
                        broadcastError();
                        loading = false;
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
