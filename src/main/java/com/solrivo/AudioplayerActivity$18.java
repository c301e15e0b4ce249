/*
 * Runnable that shows one audio item with only its title and URL and blanks artist, album, genre
 * and label. It then marks track info ready and shows dialog 2.
 */
package com.solrivo;

final class AudioplayerActivity$18
        implements Runnable {
    final AudioItem audioItem;
    final AudioplayerActivity this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Playback state is cleared here before the fields are set, whereas the track-info
        // callback clears it after the refresh.
        this$0.clearPlaybackState();
        this$0.title = audioItem.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.label = "";
        this$0.url = audioItem.url;
        this$0.refreshTrackView();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    AudioplayerActivity$18(final AudioplayerActivity activity, final AudioItem item) {
        this.this$0 = activity;
        this.audioItem = item;
    }
}
