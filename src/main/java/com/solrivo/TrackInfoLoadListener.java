/*
 * Passes fetched track info on to the owner's showTrackInfo for the item; on an error, only codes
 * -3 and -1 keep the response HTML in the owner, and other codes are ignored.
 */
package com.solrivo;

final class TrackInfoLoadListener implements TrackInfoFetcher.TrackInfoListener
{
    final AudioItem item;

	TrackInfoLoadListener(Audio591106 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfoData trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			owner.lastBad7Html = html; // keep the response of the failed track info request
	}

	private final Audio591106 owner;
}
