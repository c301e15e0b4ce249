/*
 * Shows the track-info dialog with only the item's title and description, and blanks year, album,
 * artist and shoutcast. Unlike the details callback, it prepares the dialog before filling the
 * fields.
 */
package com.solrivo;

final class Audio612260$18 implements Runnable {
    final Audio612260 outer;
    final AudioItem item;

    Audio612260$18(Audio612260 audio612260, AudioItem audioItem) {
        outer = audio612260;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio612260.clearPendingState(outer);
        Audio612260.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoYear = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoArtist = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio612260.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
