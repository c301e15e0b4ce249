/*
 * Reads a bundled sound's tags off the UI thread and hands the result to a DetailsCallback. The
 * caller executes it with an open AssetFileDescriptor. doInBackground reads only the first
 * descriptor, through MediaMetadataRetriever, and onPostExecute delivers whatever it produced.
 */
package com.solrivo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound.
 */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor, MediaInfo> {
    private final DetailsCallback callback;

    public AssetMetadataTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor descriptor = descriptors[0];
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // Any IOException or runtime failure, such as an unreadable file, yields null, and
            // onDetails then receives null.
            return MediaInfo.from(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, failures included.
            release(retriever);
        }
    }

    /**
     * Since API 29 release() may throw, though nothing is left to do about it then.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released
        }
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        callback.onDetails(info);
    }
}
