/*
 * Base for AsyncTasks that read track tags; its shared helper pulls artist, album and year from a
 * retriever whose source is already set into a TrackLookupResult, and it always releases the
 * retriever, even when extraction throws.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up a track's info off the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Reads artist, album and year from a retriever whose source is set, and releases it. Returns
     * null when the track has none of them.
     */
    static TrackLookupResult readTags(MediaMetadataRetriever retriever)
    {
        try
        {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A track with none of the three tags gives null, which callers receive as "no tags".
            if (artist == null && album == null && year == null)
            {
                return null;
            }
            // A single missing tag becomes an empty string, so the result's fields are never null.
            return new TrackLookupResult(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
        }
        finally
        {
            try
            {
                // Placed in finally so the retriever is freed on both return paths and when an
                // extraction call throws; the catch is needed because release declares
                // IOException.
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing left to free
            }
        }
    }
}
