/*
 * Runs on the IntentService worker thread. It flattens the map into a Parcel, marshalls the bytes
 * and writes them in private mode to the file, replacing any earlier content. A missing map or any
 * write failure makes the result ERROR, and the broadcast action is built from that result word.
 * FILENAME is sent back so receivers can match the answer to their request.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.galrimex.ya.syahidan.sholawat.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent broadcast = new Intent("com.galrimex.ya.syahidan.sholawat.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
