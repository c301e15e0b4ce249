/*
 * Fills the same info fields as the details callback but uses only the item's title and URL,
 * blanking the other fields, then removes dialog 3 and opens dialog 2.
 */
package com.solrivo;

final class Audioplayer_1584529345_5b2f33f512$18
  implements Runnable
{
  final Audioplayer_1584529345_5b2f33f512 this$0;
  final AudioItem val$audioItem;

  Audioplayer_1584529345_5b2f33f512$18(Audioplayer_1584529345_5b2f33f512 paramAudioplayer_1584529345_5b2f33f512, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1584529345_5b2f33f512;
    this.val$audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1584529345_5b2f33f512.access$5300(this.this$0);
    // Unlike the details callback, this calls access$5500 before the info fields are filled.
    Audioplayer_1584529345_5b2f33f512.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$audioItem.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoUrl = this.val$audioItem.url;
    Audioplayer_1584529345_5b2f33f512.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
