/*
 * Copies five tags from a MediaMetadataRetriever into plain public fields; a field stays null when
 * the file has no such tag.
 */
package com.solrivo;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a sound file.
 */
public class MediaInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * The retriever must already have a data source set. This method neither sets one nor releases
     * the retriever; the caller does both.
     */
    static MediaInfo from(MediaMetadataRetriever retriever) {
        MediaInfo info = new MediaInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }
}
