/*
 * Runs on the IntentService worker thread. It copies the whole file into memory, unmarshalls the
 * bytes into a Parcel and rebuilds the map through AudioCacheMap.CREATOR, the reverse of
 * AudioCacheSaver. Any read or parse failure sends ERROR instead of LOADED. Both broadcasts carry
 * FILENAME, so a receiver can tell which file the answer is for.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.IntentService;
import android.content.Intent;
import android.os.FileUtils;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME and broadcasts LOADED with it (an empty map
 * when there is no such file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
        Intent broadcast;
        Parcel parcel = Parcel.obtain();
        try {
            // A cache file that does not exist yet, as on a first start, loads as an empty cache.
            AudioCacheMap map = new AudioCacheMap();
            if (getFileStreamPath(filename).exists()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = openFileInput(filename);
                try {
                    FileUtils.copy(in, bytes);
                } finally {
                    in.close();
                }
                byte[] data = bytes.toByteArray();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data; without this rewind
                // createFromParcel would read past the content.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            broadcast = new Intent("com.galrimex.ya.syahidan.sholawat.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            broadcast = new Intent("com.galrimex.ya.syahidan.sholawat.AudioCacheLoader.broadcast.ERROR");
        } finally {
            // Runs on every path, failures included, and returns the Parcel taken from obtain.
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
