/*
 * Closes dialog 3 and shows a toast with duration 1 (Toast.LENGTH_LONG) saying track info could
 * not be fetched.
 */
package com.solrivo;

import android.widget.Toast;

final class Audio612260$19 implements Runnable {
    final Audio612260 outer;

    Audio612260$19(Audio612260 audio612260) {
        outer = audio612260;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
