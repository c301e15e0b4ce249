/*
 * Receives the outcome of a tag load.
 */
package com.solrivo;

/**
 * Receives the tags read by AssetMetadataTask or ChannelLoadTask, on the main thread; null when
 * none could be read.
 */
public interface DetailsCallback {
    void onDetails(MediaInfo info);
}
