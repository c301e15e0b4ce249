/*
 * Shows dialog 2 for the item without any looked-up details: after closing dialog 3 and the
 * track-info dialogs, only title and description come from the item and the other fields are
 * blanked.
 */
package com.solrivo;

final class Audioplayer_1577529238_e2b2f14382$18 implements java.lang.Runnable {
	@Override
	public final void run ()
	{
	    outer.removeDialog(3);
        outer.dismissPendingNewTrackInfoDialog();
        outer.dismissTrackInfoDialog();

	    outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;

        outer.populateDialogFromCurrentTrackInfo();
	    outer.dismissDialogResult = true;

	    outer.showDialog(2);
	}

	Audioplayer_1577529238_e2b2f14382$18(final Audioplayer_1577529238_e2b2f14382 outerInstance, final AudioItem item)
	{
	    this.outer = outerInstance;
	    this.item = item;
	}
    private final Audioplayer_1577529238_e2b2f14382 outer;
    private final AudioItem item;

}
