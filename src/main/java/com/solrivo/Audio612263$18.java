package com.solrivo;

/**
 * Shows a reduced track-info dialog holding only the item's title and description, with artist,
 * album, year and shoutcast blanked; unlike the media-info callback, it dismisses the open dialogs
 * before filling the fields.
 */
final class Audio612263$18 implements Runnable {
    final Audio612263 activity;
    final AudioItem item;

    Audio612263$18(Audio612263 audio612263, AudioItem audioItem) {
        this.activity = audio612263;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio612263.hideRefreshProgress(this.activity);
        Audio612263.dismissTrackInfoDialogs(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio612263.refreshTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
