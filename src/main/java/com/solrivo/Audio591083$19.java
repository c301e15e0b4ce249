/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string, using audio as the context.
 */
package com.solrivo;

import android.widget.Toast;

final class Audio591083$19
	implements Runnable {

    final /* synthetic */ Audio591083 audio;
    
    // constructor
    Audio591083$19(
    	final Audio591083 audioParam) {
		this.audio = audioParam;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);

		Toast
			.makeText(
					audio,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG)
			.show();
    }
}
