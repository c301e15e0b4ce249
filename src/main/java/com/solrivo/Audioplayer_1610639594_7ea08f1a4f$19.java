/*
 * Closes dialog 3 and shows a toast saying track info is unavailable; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.solrivo;

import android.widget.Toast;

final class Audioplayer_1610639594_7ea08f1a4f$19
    implements Runnable
{
    final Audioplayer_1610639594_7ea08f1a4f activity;

    Audioplayer_1610639594_7ea08f1a4f$19(Audioplayer_1610639594_7ea08f1a4f activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
