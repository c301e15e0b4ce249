/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.solrivo;

import android.widget.Toast;

final class Audio591077$19 implements Runnable {
    final com.solrivo.Audio591077 owner;
    Audio591077$19(com.solrivo.Audio591077 this$0) {
        owner = this$0;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
