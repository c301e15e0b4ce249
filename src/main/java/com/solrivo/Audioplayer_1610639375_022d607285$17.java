package com.solrivo;

/**
 * Creates a listener for receiving MediaInfo (possibly asynchronously) 
 * and displaying the full details in the interface.
 * Resets details display values, sets values and fields, shows dialog
 */
final class Audioplayer_1610639375_022d607285$17 implements DetailsCallback {
    final Audioplayer_1610639375_022d607285 outer;

	final AudioItem item;
	
	Audioplayer_1610639375_022d607285$17(
			Audioplayer_1610639375_022d607285 outer, 
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
		
    @Override
    public final void onDetails(final MediaInfo mediaInfo) {
		outer.removeDialog(3);
		// The display values are reset and then reassigned before updateDisplay, so nothing from
		// an earlier item remains.
		outer.resetDetails();
		
		outer.itemTitle = item.title;
		if (mediaInfo != null) {
			outer.artist = mediaInfo.artist; 
			outer.album = mediaInfo.album;
			outer.genre = mediaInfo.genre; 
		}
		else {
			// A null MediaInfo gives empty artist, album and genre.
			outer.artist = 
				outer.album = 
				outer.genre = ""; 
		}
		outer.extra = ""; 
		outer.itemUrl = item.url;
		
		outer.updateDisplay();
		
		// Set before showPending and showDialog(2) run.
		outer.detailsShown = true;
		outer.showPending();
		outer.showDialog(2);
    }
}
