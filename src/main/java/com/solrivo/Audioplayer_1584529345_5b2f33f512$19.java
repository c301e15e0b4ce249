/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.solrivo;

import android.widget.Toast;

final class Audioplayer_1584529345_5b2f33f512$19
  implements Runnable
{
  final Audioplayer_1584529345_5b2f33f512 this$0;

  Audioplayer_1584529345_5b2f33f512$19(Audioplayer_1584529345_5b2f33f512 paramAudioplayer_1584529345_5b2f33f512)
  {
    this.this$0 = paramAudioplayer_1584529345_5b2f33f512;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration argument of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
