/*
 * When media info arrives, closes dialog 3 and the refresh progress, fills the activity's
 * track-info fields from the item and the media info, redraws the view and opens dialog 2.
 */
package com.solrivo;

final class Audio612263$17 implements DetailsCallback {
    final Audio612263 activity;
    final AudioItem item;

    Audio612263$17(Audio612263 audio612263, AudioItem audioItem) {
        this.activity = audio612263;
        this.item = audioItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        this.activity.removeDialog(3);
        Audio612263.hideRefreshProgress(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (mediaInfo != null) {
            this.activity.trackInfoArtist = mediaInfo.artist;
            this.activity.trackInfoAlbum = mediaInfo.album;
            this.activity.trackInfoYear = mediaInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio612263.refreshTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        // The other track-info dialogs are dismissed only after the fields are filled and the flag
        // is set, just before dialog 2 opens.
        Audio612263.dismissTrackInfoDialogs(this.activity);
        this.activity.showDialog(2);
    }
}
