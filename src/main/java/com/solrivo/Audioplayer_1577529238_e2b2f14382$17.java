/*
 * When details for the item arrive, closes dialog 3 and any pending or open track-info dialog,
 * fills the outer instance's track-info fields from the item and the MediaInfo, then shows dialog
 * 2.
 */
package com.solrivo;

final class Audioplayer_1577529238_e2b2f14382$17 implements com.solrivo.DetailsCallback {
	@Override
	public final void onDetailsLoaded (com.solrivo.MediaInfo paramMediaInfo)
	{
		outer.removeDialog(3);
	    outer.dismissPendingNewTrackInfoDialog();
        outer.trackInfoTitle = item.title;

        if (paramMediaInfo != null) {
            outer.trackInfoArtist = paramMediaInfo.artist;
            outer.trackInfoAlbum = paramMediaInfo.album;
            outer.trackInfoGenre = paramMediaInfo.genre;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }

	    outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;

        // All fields, including the always-empty comment, are set before this call, and
        // dismissDialogResult is set before the dismiss.
        outer.populateDialogFromCurrentTrackInfo();
        outer.dismissDialogResult = true;
        outer.dismissTrackInfoDialog();
	    outer.showDialog(2);
    }

	Audioplayer_1577529238_e2b2f14382$17(final Audioplayer_1577529238_e2b2f14382 outerInstance, final AudioItem item)
	{
	    this.outer = outerInstance;
	    this.item = item;
	}
    private final Audioplayer_1577529238_e2b2f14382 outer;
    private final AudioItem item;

}
