/*
 * Holds a cache item's mutable state in public fields for direct reads and writes; empty() gives a
 * record that is not cached, has an empty file name, state NONE and progress 0.
 */
package com.solrivo;

/**
 * The cache's record of one remote track: its file in the cache directory, whether that file is
 * complete, and what is happening to the track.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * True only once the file at fileName is complete.
     */
    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * The playback position to resume at, in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
