/*
 * Requests queue on the IntentService worker, but CANCEL is also read on the main thread in
 * onStartCommand, where it sets cancelledUri. The worker's copy loop checks that field between
 * reads. onHandleIntent skips the fetch when the target exists and overwrite is off. Otherwise it
 * rejects any status other than 200 and any unacceptable MIME type, streams into a .part file and
 * renames it onto the target. Every failure deletes the partial file and sends ERROR with a
 * readable message.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one download at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written beside TO_PATH and renamed once complete.
 */
public class FileDownloader extends IntentService {

    /**
     * The uri whose download a CANCEL asked to stop.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL would wait in the queue behind the download it is meant to stop, so it is acted on
     * here, and the queued copy later does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.galrimex.ya.syahidan.sholawat.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.galrimex.ya.syahidan.sholawat.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH");
        String accept = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.galrimex.ya.syahidan.sholawat.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.galrimex.ya.syahidan.sholawat.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.galrimex.ya.syahidan.sholawat.extra.UNACCEPTABLE_MIME_TYPES");

        File target = new File(toPath);
        // An existing file counts as done: DOWNLOADED is sent without a DOWNLOADING before it, and
        // nothing is fetched.
        if (!overwrite && target.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }
        // Example: TO_PATH "/c/audio/61_a" downloads into "/c/audio/61_a.part", so the target path
        // never holds a half-written file.
        File part = new File(toPath + ".part");
        broadcast("DOWNLOADING", fromUri, toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 aborts, 206 included; a 404 gives the message "HTTP 404".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // Parameters are dropped before matching: "audio/mpeg; charset=x" is checked as
                // "audio/mpeg", and the match is case-sensitive.
                String mimeType = type.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    throw new IOException(mimeType);
                }
            }
            //noinspection ResultOfMethodCallIgnored
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            // If the folders above could not be made, this throws FileNotFoundException, which is
            // an IOException and leads to the error path.
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 16384 bytes, so a cancel takes effect
                    // within one buffer, though a read that blocks delays it.
                    if (fromUri.equals(cancelledUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop also ends at end of stream; a cancel that arrives
            // after the last read still discards the file.
            if (fromUri.equals(cancelledUri)) {
                // Reset so that a later download of the same uri is not cancelled as well.
                cancelledUri = null;
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                broadcast("CANCELLED", fromUri, toPath);
            } else if (part.renameTo(target)) {
                broadcastDownloaded(fromUri, toPath, autoplay);
            } else {
                throw new IOException(toPath);
            }
        } catch (IOException | RuntimeException e) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            Intent error = new Intent("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", fromUri);
            // The exception's message fills the second slot, for example "HTTP 404" or the
            // rejected MIME type.
            error.putExtra("com.galrimex.ya.syahidan.sholawat.extra.ERROR_MESSAGE", getString(R.string.unable_to_download, fromUri, e.getMessage()));
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Disconnects on every path, including cancel and error.
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH", toPath);
        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Used for DOWNLOADING and CANCELLED, which carry no AUTOPLAY flag.
     */
    private void broadcast(String name, String fromUri, String toPath) {
        Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
}
