/*
 * Handles a details result for one AudioItem: closes dialog 3, fills the owner's id, url and track
 * fields from the item and the MediaInfo, marks it ready and opens dialog 2.
 */
package com.solrivo;

final class Audio591088$17
	implements DetailsCallback
{

	@Override
	public final void onDetails(MediaInfo mediainfo)
	{
		this$0.removeDialog(3);
		Audio591088.access$5300(this$0);
		this$0.itemId = val$item.id;
		if (mediainfo != null)
		{
			this$0.trackArtist = mediainfo.artist;
			this$0.trackAlbum = mediainfo.album;
			this$0.trackTitle = mediainfo.title;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackTitle = "";
		}
		this$0.trackGenre = "";
		this$0.itemUrl = val$item.url;
		Audio591088.access$5100(this$0);
		this$0.ready = true;
		Audio591088.access$5500(this$0);
		this$0.showDialog(2);
	}

	final Audio591088 this$0;
	final AudioItem val$item;

	Audio591088$17(Audio591088 audio591088, AudioItem audioitem)
	{
		this$0 = audio591088;
		val$item = audioitem;
	}
}
