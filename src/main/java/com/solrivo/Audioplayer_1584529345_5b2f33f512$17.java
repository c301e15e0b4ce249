/*
 * When media details arrive for one captured audio item, this removes dialog 3, fills the
 * enclosing instance's info fields from the item and the details, and then opens dialog 2.
 */
package com.solrivo;

final class Audioplayer_1584529345_5b2f33f512$17
  implements DetailsCallback
{
  final Audioplayer_1584529345_5b2f33f512 this$0;
  final AudioItem val$audioItem;

  Audioplayer_1584529345_5b2f33f512$17(Audioplayer_1584529345_5b2f33f512 paramAudioplayer_1584529345_5b2f33f512, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1584529345_5b2f33f512;
    this.val$audioItem = paramAudioItem;
  }

  @Override
  public final void onDetails(MediaInfo paramMediaInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1584529345_5b2f33f512.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$audioItem.title;
    // With no media info, the artist, album and genre are blanked so that values from an earlier
    // item do not carry over.
    if (paramMediaInfo != null)
    {
      this.this$0.infoArtist = paramMediaInfo.artist;
      this.this$0.infoAlbum = paramMediaInfo.album;
      this.this$0.infoGenre = paramMediaInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoUrl = this.val$audioItem.url;
    Audioplayer_1584529345_5b2f33f512.access$5100(this.this$0);
    // The flag is set and every info field is filled before showDialog(2), so the dialog opens
    // only after they hold this item's values.
    this.this$0.showingTrackInfo = true;
    Audioplayer_1584529345_5b2f33f512.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
