/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.solrivo;

import android.widget.Toast;

final class Audio591088$19
	implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio591088 this$0;

	Audio591088$19(Audio591088 audio591088)
	{
		this$0 = audio591088;
	}
}
