/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.solrivo;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	TrackInfoFailureTask(Audio591106 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

	private final Audio591106 owner;
}
