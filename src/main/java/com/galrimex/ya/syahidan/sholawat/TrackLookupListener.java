/*
 * Applies a track lookup result to the owning Audio281937. It fills the track fields from the item
 * plus the result's artist, album and year, refreshes the views, and then shows dialog 2.
 */
package com.galrimex.ya.syahidan.sholawat;

final class TrackLookupListener implements TrackLookupCallback
{
    final Audio281937 owner;
    final AudioItem item;

    TrackLookupListener(Audio281937 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackLookupResult result)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;

        // A null result leaves artist, album and year empty, while the item's title and
        // description still show.
        if (result != null)
        {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackViews();
        owner.showingTrackInfo = true;
        // The lookup task is cleared only after the fields are set and the views refreshed, just
        // before dialog 2 opens.
        owner.clearTrackInfoTask();
        owner.showDialog(2);
    }
}
