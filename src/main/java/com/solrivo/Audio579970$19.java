/*
 * Failure path: removes dialog 3 and shows unable_to_get_track_info as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.solrivo;

import android.widget.Toast;

final class Audio579970$19
	  implements Runnable
{
	  final Audio579970 this$0;
	  
	  Audio579970$19(Audio579970 audio)
	  {
	    this$0 = audio;
	  }
	  
	  @Override
	  public final void run()
	  {
	    this$0.removeDialog(3);
	    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	  }
}
