/*
 * Opens a retriever on an address in the background, reads its tags into a MediaInfo and hands the
 * result to the callback on the main thread.
 */
package com.solrivo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled, from its address.
 */
public class ChannelLoadTask extends LoadTask<String, MediaInfo> {
    private final DetailsCallback callback;

    public ChannelLoadTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request carries no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return MediaInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure, so the retriever is always released.
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        callback.onDetails(info);
    }
}
