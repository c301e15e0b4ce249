/*
 * Receives the track info for one audio item and copies it into the activity's track fields. It
 * then refreshes the view, marks the info ready, clears playback state and shows dialog 2.
 */
package com.solrivo;

final class AudioplayerActivity$17
        implements TrackInfoListener {
    final AudioItem audioItem;
    final AudioplayerActivity this$0;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.title = audioItem.title;
        // A null trackInfo still shows the item's title and URL, with artist, album and genre set
        // to empty strings.
        if (trackInfo != null) {
            this$0.artist = trackInfo.artist;
            this$0.album = trackInfo.album;
            this$0.genre = trackInfo.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.label = "";
        this$0.url = audioItem.url;
        this$0.refreshTrackView();
        // The ready flag is set only after the view has been refreshed with the new fields.
        this$0.trackInfoReady = true;
        this$0.clearPlaybackState();
        this$0.showDialog(2);
    }

    AudioplayerActivity$17(final AudioplayerActivity activity, final AudioItem item) {
        this.this$0 = activity;
        this.audioItem = item;
    }
}
