/*
 * Fills the owner's track-info fields from the item and the fetched details, then removes dialog 3
 * and shows dialog 2 with them. When details are null, artist, album and year are blanked, and the
 * Shoutcast field is blanked in every case.
 */
package com.solrivo;

final class DetailsCallbackListener implements DetailsCallback
{
    final AudioItem item;

	DetailsCallbackListener(Audio591106 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDetailsLoaded(TrackDetails details)
	{
		owner.removeDialog(3);
		Audio591106.resetTrackInfoProgress(owner);
		owner.trackInfoTitle = item.title;

		if (details != null)
		{
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else
		{
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio591106.refreshTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio591106.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

	private final Audio591106 owner;
}
