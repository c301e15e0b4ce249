/*
 * Passes metadata results for one AudioItem to its activity: track info goes to showTrackInfo, and
 * a status message with code -3 or -1 is stored in trackInfoError, while other codes are ignored.
 */
package com.solrivo;

final class Audioplayer_1610639594_7ea08f1a4f$16
    implements StreamMetadataTask.TrackInfoListener
{
    final Audioplayer_1610639594_7ea08f1a4f activity;
    final AudioItem item;

    Audioplayer_1610639594_7ea08f1a4f$16(Audioplayer_1610639594_7ea08f1a4f activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        Audioplayer_1610639594_7ea08f1a4f.showTrackInfo(this.activity, this.item, paramTrackInfo);
    }

    @Override
    public final void onStatus(String paramString, int paramInt) {
        if ((paramInt == -3) || (paramInt == -1))
            this.activity.trackInfoError = paramString;
    }
}
