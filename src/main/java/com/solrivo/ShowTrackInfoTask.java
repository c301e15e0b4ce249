/*
 * Shows the owner's track-info dialog from the item alone: title and description come from the
 * item, artist, album, year and Shoutcast are blanked, and all are set before dialog 2 is shown.
 */
package com.solrivo;

final class ShowTrackInfoTask implements Runnable
{
	ShowTrackInfoTask(Audio591106 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio591106.resetTrackInfoProgress(owner);
		Audio591106.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear =
			owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio591106.refreshTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Audio591106 owner;
	private final AudioItem item;
}
