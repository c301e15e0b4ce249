/*
 * Shows dialog 2 for one AudioItem without any media info. It closes dialog 3 and stops the
 * track-info task, then fills only the title and URL and clears the other fields. Unlike the
 * MediaInfo handler, it calls prepareDetailsDialog before the fields are filled.
 */
package com.solrivo;

final class Audioplayer_1610639594_7ea08f1a4f$18
    implements Runnable
{
    final Audioplayer_1610639594_7ea08f1a4f activity;
    final AudioItem item;

    Audioplayer_1610639594_7ea08f1a4f$18(Audioplayer_1610639594_7ea08f1a4f activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audioplayer_1610639594_7ea08f1a4f.stopTrackInfoTask(this.activity);
        Audioplayer_1610639594_7ea08f1a4f.prepareDetailsDialog(this.activity);
        this.activity.detailsTitle = this.item.title;
        this.activity.detailsArtist = "";
        this.activity.detailsAlbum = "";
        this.activity.detailsGenre = "";
        this.activity.detailsComment = "";
        this.activity.detailsUrl = this.item.url;
        Audioplayer_1610639594_7ea08f1a4f.updateDetails(this.activity);
        this.activity.detailsShown = true;
        this.activity.showDialog(2);
    }
}
