/*
 * Handles a details result for one AudioItem. It closes dialog 3 and stops the track-info task,
 * then takes the title and URL from the item. Artist, album and genre come from the MediaInfo, or
 * are empty strings when it is null, and the comment is always cleared. It then sets detailsShown,
 * prepares dialog 2 and shows it.
 */
package com.solrivo;

final class Audioplayer_1610639594_7ea08f1a4f$17
    implements DetailsCallback
{
    final Audioplayer_1610639594_7ea08f1a4f activity;
    final AudioItem item;

    Audioplayer_1610639594_7ea08f1a4f$17(Audioplayer_1610639594_7ea08f1a4f activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetails(MediaInfo paramMediaInfo)
    {
        this.activity.removeDialog(3);
        Audioplayer_1610639594_7ea08f1a4f.stopTrackInfoTask(this.activity);
        this.activity.detailsTitle = this.item.title;
        if (paramMediaInfo != null) {
            this.activity.detailsArtist = paramMediaInfo.artist;
            this.activity.detailsAlbum = paramMediaInfo.album;
            this.activity.detailsGenre = paramMediaInfo.genre;
        } else {
            this.activity.detailsArtist = "";
            this.activity.detailsAlbum = "";
            this.activity.detailsGenre = "";
        }
        this.activity.detailsComment = "";
        this.activity.detailsUrl = this.item.url;
        Audioplayer_1610639594_7ea08f1a4f.updateDetails(this.activity);
        this.activity.detailsShown = true;
        Audioplayer_1610639594_7ea08f1a4f.prepareDetailsDialog(this.activity);
        this.activity.showDialog(2);
    }
}
