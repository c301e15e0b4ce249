/*
 * Closes dialog 3 and shows a toast that track info could not be fetched; the duration argument 1
 * equals Toast.LENGTH_LONG.
 */
package com.solrivo;

import android.widget.Toast;

final class Audio591102$19
implements Runnable {
    final Audio591102 activity;

    Audio591102$19(Audio591102 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
