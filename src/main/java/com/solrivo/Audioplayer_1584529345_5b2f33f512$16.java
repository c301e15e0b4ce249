/*
 * Passes track info for one captured audio item to the enclosing Audioplayer_1584529345_5b2f33f512
 * through access$3300, and on error records the message only for codes -3 and -1.
 */
package com.solrivo;

final class Audioplayer_1584529345_5b2f33f512$16
  implements StreamMetadataTask.TrackInfoListener
{
  final Audioplayer_1584529345_5b2f33f512 this$0;
  final AudioItem val$audioItem;

  Audioplayer_1584529345_5b2f33f512$16(Audioplayer_1584529345_5b2f33f512 paramAudioplayer_1584529345_5b2f33f512, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1584529345_5b2f33f512;
    this.val$audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    Audioplayer_1584529345_5b2f33f512.access$3300(this.this$0, this.val$audioItem, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Any other error code is ignored and leaves lastErrorMessage as it was.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastErrorMessage = paramString;
  }
}
