/*
 * Passes the outcome of a metadata fetch for one audio item back to the owning Audio281937.
 */
package com.galrimex.ya.syahidan.sholawat;

final class MetadataListener implements MetadataFetchTask.Listener
{
    final Audio281937 owner;
    final AudioItem item;

    MetadataListener(Audio281937 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        // The metadata goes straight to showTrackInfo together with the item this listener was
        // built for.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is ignored.
        switch(responseCode)
        {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
