/*
 * On the background thread it points a MediaMetadataRetriever at the descriptor's slice of the
 * asset file and hands it to readTags. The descriptor is closed whatever happens. onPostExecute
 * then passes the result to the callback on the main thread.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackLookupResult>
{
    private final TrackLookupCallback callback;

    AssetTrackInfoTask(TrackLookupCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackLookupResult doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length pick out this track from the asset file the descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Data the retriever cannot read makes the callback receive null.
            return null;
        }
        finally
        {
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackLookupResult result)
    {
        callback.onResult(result);
    }
}
