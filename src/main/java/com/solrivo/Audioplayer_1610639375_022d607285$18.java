package com.solrivo;

/**
 * Creates a runnable that displays the basic details of an item 
 * without any MediaInfo. 
 * Resets details display values, sets values and fields, shows dialog
 */
final class Audioplayer_1610639375_022d607285$18 implements Runnable {
    final Audioplayer_1610639375_022d607285 outer;

	final AudioItem item;
	
	Audioplayer_1610639375_022d607285$18(
			Audioplayer_1610639375_022d607285 outer, 
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Sets the details with the item values and empty artist, album and genre.
	 */
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.resetDetails();
			
			outer.itemTitle = item.title;
			// Same values as a null MediaInfo in the details callback.
			outer.artist = 
				outer.album = 
				outer.genre = ""; 
			outer.extra = ""; 
			outer.itemUrl = item.url;
			
			outer.updateDisplay();
			
			// Set before showPending and showDialog(2) run, as in the MediaInfo callback.
			outer.detailsShown = true;
			outer.showPending();
			outer.showDialog(2);
		}
}
