/*
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
package com.solrivo;

import android.widget.Toast;

final class Audio580950$19 implements Runnable
{
	final Audio580950 outer;
	
    Audio580950$19(Audio580950 audio580950)
    {
        outer = audio580950;
    }

	@Override
	public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
