/*
 * Receives track-info results for one AudioItem on behalf of an Audio591088 instance: a result is
 * passed to Audio591088.access$3300 with the captured item, and an error message is kept only for
 * two error codes.
 */
package com.solrivo;

final class Audio591088$16
	implements TrackInfoFetcher.TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		Audio591088.access$3300(this$0, val$item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// keep the message only for error codes -3 and -1
		if (i == -3 || i == -1)
			this$0.errorMessage = s;
	}

	final Audio591088 this$0;
	final AudioItem val$item;

	Audio591088$16(Audio591088 audio591088, AudioItem audioitem)
	{
		this$0 = audio591088;
		val$item = audioitem;
	}
}
