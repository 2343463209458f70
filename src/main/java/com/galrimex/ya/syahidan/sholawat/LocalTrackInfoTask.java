/*
 * Opens a track with MediaMetadataRetriever in doInBackground and passes what readTags returns to
 * the TrackLookupCallback in onPostExecute.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its path, or from its URL for a web link.
 */
final class LocalTrackInfoTask extends TrackInfoTask<String, TrackLookupResult>
{
    private final TrackLookupCallback callback;

    LocalTrackInfoTask(TrackLookupCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackLookupResult doInBackground(String... params)
    {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // http and https links use the overload that takes a request-header map, passed here
            // empty; anything else is handed over as a plain path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackLookupResult result)
    {
        callback.onResult(result);
    }
}
