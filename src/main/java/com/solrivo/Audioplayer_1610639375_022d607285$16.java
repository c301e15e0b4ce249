package com.solrivo;

/**
 * Listener that receives the TrackInfo of an item (possibly asynchronously)
 * and applies it to the item, and keeps the message of certain errors.
 */
final class Audioplayer_1610639375_022d607285$16 implements TrackInfoResolver.TrackInfoListener {
    final Audioplayer_1610639375_022d607285 outer;

	final AudioItem item;
	
	Audioplayer_1610639375_022d607285$16(
			Audioplayer_1610639375_022d607285 outer, 
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The listener keeps no state beyond the item it was created for; the outer instance
		// applies the info.
		outer.applyTrackInfo(item,
				trackInfo);
	}
	
    /**
     * Keeps the message of errors with the codes -3 and -1 as the last error.
	 */
	@Override
	public final void onError(final String message, 
			final int errorCode) {
		// Other codes leave lastError unchanged, so it holds the most recent matching message.
		if (errorCode == -3 ||
			errorCode == -1)
			outer.lastError = message;
	}
}
