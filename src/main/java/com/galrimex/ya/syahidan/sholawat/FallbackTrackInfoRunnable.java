package com.galrimex.ya.syahidan.sholawat;

/**
 * Shows item-only info. The end state matches a null lookup result, but the lookup task is
 * cleared before the fields are set.
 */
final class FallbackTrackInfoRunnable implements Runnable
{
    final Audio281937 owner;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio281937 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.clearTrackInfoTask();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
