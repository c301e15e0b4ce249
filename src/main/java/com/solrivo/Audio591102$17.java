/*
 * Handles media details for one item by closing dialog 3, clearing the pending lookup and filling
 * the activity's track-info fields from the item and details before showing dialog 2.
 */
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
        this.activity.removeDialog(3);
        // Clearing both references marks that no lookup is pending for any item anymore.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null mediaInfo blanks artist, album and year, so no values from an earlier track
        // remain.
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
        // Resets the saved scroll position so the new details are not shown at an earlier offset.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
