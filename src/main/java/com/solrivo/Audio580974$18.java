/*
 * Shows track info for an item from its title and description alone, clearing artist, album, year
 * and Shoutcast fields, then swaps dialog 3 for dialog 2.
 */
package com.solrivo;

final class Audio580974$18 implements Runnable {

	final Audio580974 owner;
	final AudioItem item;
	
	Audio580974$18(Audio580974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio580974.resetTrackInfoViews(owner);
		Audio580974.prepareTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio580974.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
