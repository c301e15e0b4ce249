package com.solrivo;

import android.widget.Toast;

/**
 * Creates a runnable that removes the progress dialog and shows a toast
 * saying the track info could not be retrieved.
 */
final class Audioplayer_1610639375_022d607285$19 implements Runnable {
    final Audioplayer_1610639375_022d607285 outer;

	Audioplayer_1610639375_022d607285$19(
			Audioplayer_1610639375_022d607285 outer) {
		this.outer = outer;
	}
	
		@Override
		public final void run() {
			// Only dialog 3 is removed. No details dialog is shown and the detail fields are left
			// unchanged.
			outer.removeDialog(3);
			Toast.makeText(outer, 
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
