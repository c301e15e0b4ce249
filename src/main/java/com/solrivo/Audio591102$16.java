/*
 * Relays one item's stream metadata lookup to the activity: track info goes to showTrackInfo,
 * while error messages are kept only for codes -3 and -1.
 */
package com.solrivo;

final class Audio591102$16
implements StreamMetadataTask.TrackInfoListener {
    final Audio591102 activity;
    final AudioItem item;

    Audio591102$16(Audio591102 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other error code is ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
