/*
 * Immutable holder for one track's tags; the fields are set once in the constructor, and readTags
 * never passes null for them.
 */
package com.galrimex.ya.syahidan.sholawat;

/**
 * The tags read from a track.
 */
final class TrackLookupResult
{
    final String artist;
    final String album;
    final String year;

    TrackLookupResult(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
