/*
 * Details callback tied to one AudioItem that removes dialog 3, then fills Audio579970's
 * track-info fields and shows dialog 2. Title and description come from the item; artist, album
 * and year come from the MediaInfo.
 */
package com.solrivo;

final class Audio579970$17
	implements DetailsCallback
{
	  final Audio579970 this$0;
	  final AudioItem val$item;
	  
	  Audio579970$17(Audio579970 audio, AudioItem item)
	  {
	    this$0 = audio;
	    val$item = item;
	  }
	  
	  @Override
	  public final void onDetails(MediaInfo mediaInfo)
	  {
	    this$0.removeDialog(3);
	    Audio579970.access$5300(this$0);
	    this$0.trackInfoTitle = val$item.title;
	    // A null MediaInfo blanks artist, album and year instead of leaving earlier values; the
	    // Shoutcast field is always blanked.
	    if (mediaInfo != null)
	    {
	      this$0.trackInfoArtist = mediaInfo.artist;
	      this$0.trackInfoAlbum = mediaInfo.album;
	      this$0.trackInfoYear = mediaInfo.year;
	    }
	    else
	    {
	      this$0.trackInfoArtist = "";
	      this$0.trackInfoAlbum = "";
	      this$0.trackInfoYear = "";
	    }
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$item.description;
	    Audio579970.access$5100(this$0);
	    this$0.showingTrackInfo = true;
	    Audio579970.access$5500(this$0);
	    this$0.showDialog(2);
	  }
}
