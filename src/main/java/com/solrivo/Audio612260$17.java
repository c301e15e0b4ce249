/*
 * Handles a details result for one AudioItem. It closes dialog 3, clears the pending state, fills
 * the track-info fields from the item and the MediaInfo, and then shows dialog 2.
 */
package com.solrivo;

final class Audio612260$17 implements DetailsCallback {
    final Audio612260 outer;
    final AudioItem item;

    Audio612260$17(Audio612260 audio612260, AudioItem audioItem) {
        outer = audio612260;
        item = audioItem;
    }

    @Override
    public final void onDetails(MediaInfo mediainfo) {
        outer.removeDialog(3);
        Audio612260.clearPendingState(outer);
        outer.trackInfoTitle = item.title;
        if (mediainfo != null) {
            outer.trackInfoArtist = mediainfo.artist;
            outer.trackInfoAlbum = mediainfo.album;
            outer.trackInfoYear = mediainfo.year;
        } else {
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoArtist = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio612260.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio612260.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
