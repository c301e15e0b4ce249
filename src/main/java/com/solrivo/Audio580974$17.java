/*
 * Fills the owner's track-info fields from an item and its media details, then removes dialog 3
 * and shows dialog 2.
 */
package com.solrivo;

final class Audio580974$17 implements DetailsCallback {
	
	final Audio580974 owner;
	final AudioItem item;
	
	Audio580974$17(Audio580974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMediaInfo(MediaInfo mediaInfo) {
		owner.removeDialog(3);
		Audio580974.resetTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		// A null mediaInfo sets artist, album and year to empty strings, so values from a
		// previously shown item do not remain.
		if (mediaInfo != null) {
			owner.trackInfoArtist = mediaInfo.artist;
			owner.trackInfoAlbum = mediaInfo.album;
			owner.trackInfoYear = mediaInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio580974.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio580974.prepareTrackInfoView(owner);
		owner.showDialog(2);
	}
	
}
