/*
 * Forwards a loaded track info, together with the bound activity and item, to
 * Audio612263.showTrackInfo; on error it stores the returned HTML on the activity only for codes
 * -3 and -1 and ignores all other codes.
 */
package com.solrivo;

final class Audio612263$16 implements TrackInfoLoader.TrackInfoListener {
    final Audio612263 activity;
    final AudioItem item;

    Audio612263$16(Audio612263 audio612263, AudioItem audioItem) {
        this.activity = audio612263;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        Audio612263.showTrackInfo(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onTrackInfoError(String lastHtml, int err) {
        if (err == -3 || err == -1) {
            this.activity.lastHtml = lastHtml;
        }
    }
}
