/*
 * Names the playback sources; STREAM is its only value.
 */
package com.solrivo;

/**
 * How the player gets its audio. Streaming from the source is the only kind this app has.
 */
public enum PlayerType {
    STREAM
}
