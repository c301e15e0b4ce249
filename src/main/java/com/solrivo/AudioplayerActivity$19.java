/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.solrivo;

import android.widget.Toast;

final class AudioplayerActivity$19
        implements Runnable {
    final AudioplayerActivity this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    AudioplayerActivity$19(final AudioplayerActivity activity) {
        this.this$0 = activity;
    }
}
