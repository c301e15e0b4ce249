/*
 * On receiving details, closes dialog 3, fills the outer screen's track-info fields from the item
 * and the MediaInfo, refreshes the list and opens dialog 2.
 */
package com.solrivo;

final class Audio580950$17 implements DetailsCallback
{
	final Audio580950 outer;
	final AudioItem item;
	

    Audio580950$17(Audio580950 audio580950, AudioItem audioitem)
    {
        outer = audio580950;
        item = audioitem;
    }

	@Override
	public final void onDetails(MediaInfo mediainfo)
    {
        outer.removeDialog(3);
        outer.showRefreshAction();
        outer.trackInfoTitle = item.title;
        // A null MediaInfo blanks artist, album and year. Title and description still come from
        // the item.
        if(mediainfo != null)
            {
		        outer.trackInfoArtist = mediainfo.artist;
		        outer.trackInfoAlbum = mediainfo.album;
		        outer.trackInfoYear = mediainfo.year;
            } else
            {
            	outer.trackInfoArtist = "";
            	outer.trackInfoAlbum = "";
            	outer.trackInfoYear = "";
            }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        
        // The fields are filled before the view is reset and dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.resetTrackInfoView();
        outer.showDialog(2);
    }
}
