/*
 * On run, closes dialog 3 on the owner activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solrivo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioplayerActivity owner;
	
	TrackInfoErrorRunnable(AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
    public final void run() {
		this.owner.removeDialog(3);
    	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
