/*
 * Runnable that closes dialog 3 and sets the owner's title and description from one AudioItem. It
 * clears artist, album, year and shoutcast, then refreshes the track info dialog and shows dialog
 * 2.
 */
package com.solrivo;

final class Audio591077$18 implements Runnable {
    final com.solrivo.Audio591077 owner;
    final AudioItem item;
    Audio591077$18(com.solrivo.Audio591077 this$0, AudioItem item) {
        owner = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.onTrackInfoReady();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.enabling_disabling_CheckLicense();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
    }
}
