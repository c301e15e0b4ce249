/*
 * Holds the seven values of a stream status line. parse fills a new instance from the page text,
 * while the single shared empty instance has zero counters and an empty title.
 */
package com.solrivo;

/**
 * A live stream's status as its server reports it. empty() stands for no answer and is compared
 * by reference.
 */
public class TrackInfo {
    /**
     * One shared instance lets callers test for no answer with ==. Its public fields are writable,
     * and a change to them would show in every empty result.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /**
     * 0 when the stream is offline.
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing, never null.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the comma-separated line of a stream server's /7.html page: current listeners,
     * status, peak, maximum and unique listeners, bitrate and the song title (which may hold
     * commas itself). Returns null when the text is not such a line.
     */
    static TrackInfo parse(String page) {
        // Tags are stripped before splitting, so "<body>5,1,9,100,7,128,Song, Part 2</body>" gives
        // seven fields with the title "Song, Part 2". The limit of 7 keeps any later commas inside
        // the title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric counter rejects the whole line, so a partly filled instance is
            // never returned.
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
