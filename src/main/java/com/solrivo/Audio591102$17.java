package com.solrivo;

final class Audio591102$17
implements DetailsCallback {
    final Audio591102 activity;
    final AudioItem item;

    Audio591102$17(Audio591102 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDetails(MediaInfo mediaInfo) {
        // removeDialog discards dialog 3 entirely, so it is built again the next time it is shown.
        this.activity.removeDialog(3);
        Audio591102.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null mediaInfo blanks artist, album and genre, so no values from an earlier track
        // remain.
        if (mediaInfo != null) {
            this.activity.trackArtist = mediaInfo.artist;
            this.activity.trackAlbum = mediaInfo.album;
            this.activity.trackGenre = mediaInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audio591102.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        Audio591102.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
