/*
 * Prepares the same owner state as the details callback but without metadata: every track field
 * blank, id and url from the item, then ready and dialog 2.
 */
package com.solrivo;

final class Audio591088$18
	implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio591088.access$5300(this$0);
		// Here access$5500 runs before the fields are set and before ready, unlike the details
		// path.
		Audio591088.access$5500(this$0);
		this$0.itemId = val$item.id;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackTitle = "";
		this$0.trackGenre = "";
		this$0.itemUrl = val$item.url;
		Audio591088.access$5100(this$0);
		this$0.ready = true;
		this$0.showDialog(2);
	}

	final Audio591088 this$0;
	final AudioItem val$item;

	Audio591088$18(Audio591088 audio591088, AudioItem audioitem)
	{
		this$0 = audio591088;
		val$item = audioitem;
	}
}
