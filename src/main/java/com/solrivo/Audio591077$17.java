/*
 * Handles media details for one AudioItem. It closes dialog 3, fills the owner's track info fields
 * from the item and from info, using empty strings when info is null, always clears the shoutcast
 * field, then refreshes the track info dialog and shows dialog 2.
 */
package com.solrivo;

final class Audio591077$17 implements DetailsCallback {
    final com.solrivo.Audio591077 owner;
    final AudioItem item;
    Audio591077$17(com.solrivo.Audio591077 this$0, AudioItem item) {
        owner = this$0;
        this.item = item;
    }

    @Override
    public final void onDetails(MediaInfo info) {
        owner.removeDialog(3);
        owner.onTrackInfoReady();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.enabling_disabling_CheckLicense();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
    }
}
