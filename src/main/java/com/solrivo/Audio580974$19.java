/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.solrivo;

import android.widget.Toast;

final class Audio580974$19 implements Runnable {
	
	final Audio580974 owner;

	Audio580974$19(Audio580974 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
