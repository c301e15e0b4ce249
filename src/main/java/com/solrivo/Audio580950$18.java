/*
 * Shows track info with only the item's title and description and every other field blank.
 */
package com.solrivo;

final class Audio580950$18 implements Runnable
{
	final Audio580950 outer;
	final AudioItem item;

    Audio580950$18(Audio580950 audio580950, AudioItem audioitem)
    {
        outer = audio580950;
        item = audioitem;
    }

	@Override
	public final void run()
    {
        outer.removeDialog(3);
        outer.showRefreshAction();
        // Here the view is reset before the fields are set, whereas the MediaInfo callback resets
        // it after setting them.
        outer.resetTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
