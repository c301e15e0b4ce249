/*
 * Forwards track info for one AudioItem to the owner. On error, only statuses -3 and -1 store the
 * returned HTML in owner.lastBadHtml; any other status is ignored.
 */
package com.solrivo;

final class Audio591077$16 implements StreamMetadataTask.TrackInfoListener {
    final com.solrivo.Audio591077 owner;
    final AudioItem item;
    Audio591077$16(com.solrivo.Audio591077 this$0, AudioItem item) {
        owner = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.onTrackInfoReceived(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorStatus) {
        if (errorStatus==-3 || errorStatus==-1) {
            owner.lastBadHtml = html;
        }
    }
}
