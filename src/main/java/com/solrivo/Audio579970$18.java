/*
 * Fallback when no details arrive: removes dialog 3, blanks artist, album, year and Shoutcast,
 * takes title and description from the item, then shows dialog 2. Unlike Audio579970$17,
 * access$5500 runs before the fields are set.
 */
package com.solrivo;

final class Audio579970$18
	  implements Runnable
{
	  final Audio579970 this$0;
	  final AudioItem val$item;
	  
	  Audio579970$18(Audio579970 audio, AudioItem item)
	  {
	    this$0 = audio;
	    val$item = item;
	  }
	  
	  @Override
	  public final void run()
	  {
	    this$0.removeDialog(3);
	    Audio579970.access$5300(this$0);
	    Audio579970.access$5500(this$0);
	    this$0.trackInfoTitle = val$item.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoYear = "";
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$item.description;
	    Audio579970.access$5100(this$0);
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	  }
}
