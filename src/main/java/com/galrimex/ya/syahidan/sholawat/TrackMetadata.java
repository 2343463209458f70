/*
 * Parses the body of a Shoutcast status page into an immutable record of listener counts, status,
 * bitrate and song title. parse returns null for anything it cannot read, while empty() hands out
 * one shared all-zero instance that callers recognise by reference.
 */
package com.galrimex.ya.syahidan.sholawat;

/**
 * A live stream's status as its Shoutcast status page tells it.
 */
final class TrackMetadata
{
    /**
     * All counts 0 and an empty title; built once and shared by every empty() call.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private TrackMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for no metadata; callers compare it by identity.
     */
    static TrackMetadata empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Reads the body of a status page: current listeners, stream status, peak, max, unique
     * listeners, bitrate and song title, separated by commas (the title may hold more). Returns
     * null for anything else.
     */
    static TrackMetadata parse(String page)
    {
        // Strips HTML tags, then splits into at most seven parts so commas inside the title stay
        // in the last field; e.g. "<body>12,1,40,100,30,128,Artist - A, B</body>" gives the title
        // "Artist - A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, such as an empty page that splits into one, means the body is
        // not a status line.
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            // Each field is trimmed before parsing, so spaces after the commas are accepted; e.g.
            // "5, 1, 9, ..." reads 5, 1 and 9.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            // One non-integer among the first six fields, including a blank or a value beyond int
            // range, rejects the whole page.
            return null;
        }
    }
}
