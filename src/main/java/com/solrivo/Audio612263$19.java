package com.solrivo;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to get track info in a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
final class Audio612263$19 implements Runnable {
    final Audio612263 activity;

    Audio612263$19(Audio612263 audio612263) {
        this.activity = audio612263;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
