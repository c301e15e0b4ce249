/*
 * Track-info listener tied to one AudioItem: forwards each TrackInfo with that item to
 * Audio579970, and only for results -3 or -1 keeps previousHtml in lastBadHtml.
 */
package com.solrivo;

final class Audio579970$16 implements TrackInfoFetcher.TrackInfoListener
{
	  final Audio579970 this$0;
	  final AudioItem val$item;
	  
	  Audio579970$16(Audio579970 audio, AudioItem item)
	  {
	    this$0 = audio;
	    val$item = item;
	  }
	  
	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    Audio579970.access$3300(this$0, val$item, trackInfo);
	  }
	  
	  @Override
	  public final void onResult(String previousHtml, int result)
	  {
	    if ((result == -3) || (result == -1)) {
	      this$0.lastBadHtml = previousHtml;
	    }
	  }
}
