/*
 * Passes fetched track info to the owner for display; on error codes -3 or -1 it records the
 * failed request on the owner, and other errors are ignored.
 */
package com.solrivo;

final class Audio580974$16 implements TrackInfoFetcher.TrackInfoListener {
	
	final Audio580974 owner;
	final AudioItem item;
	
	Audio580974$16(Audio580974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String request, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = request;
		}
	}
	
}
