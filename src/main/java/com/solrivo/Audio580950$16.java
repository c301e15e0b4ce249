/*
 * Passes a fetched TrackInfo for one AudioItem to the outer screen, and keeps the error text of
 * some failures in lastBadHtml.
 */
package com.solrivo;

final class Audio580950$16 implements StreamMetadataTask.TrackInfoListener
{
    final Audio580950 outer;
    final AudioItem item;

    Audio580950$16(Audio580950 audio580950, AudioItem audioitem)
    {
        outer = audio580950;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.showTrackInfo(item, trackinfo);
    }

	@Override
	public final void onTrackInfoError(String s1, int i1)
    {
        // Only codes -3 and -1 record the text. Any other code is ignored.
        if(i1 == -3 || i1 == -1) {        	
        	outer.lastBadHtml = s1;
        }
    }
}
