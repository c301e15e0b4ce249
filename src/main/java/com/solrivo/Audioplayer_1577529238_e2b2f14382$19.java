/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, with the outer
 * instance as the toast's context.
 */
package com.solrivo;

import android.widget.Toast;

final class Audioplayer_1577529238_e2b2f14382$19 implements java.lang.Runnable {
	@Override
	public final void run ()
	{
	    outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

	Audioplayer_1577529238_e2b2f14382$19(final Audioplayer_1577529238_e2b2f14382 outerInstance)
	{
	    this.outer = outerInstance;
	}
    private final Audioplayer_1577529238_e2b2f14382 outer;

}
