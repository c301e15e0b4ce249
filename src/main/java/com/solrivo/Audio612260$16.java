/*
 * Forwards loaded track info for one AudioItem to Audio612260.showTrackInfo. On error, it keeps
 * the returned html in lastHtml only for codes -3 and -1 and ignores other codes.
 */
package com.solrivo;

final class Audio612260$16 implements StreamMetadataTask.TrackInfoListener {
    final Audio612260 outer;
    final AudioItem item;

    Audio612260$16(Audio612260 audio612260, AudioItem audioItem) {
        outer = audio612260;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastHtml = html;
        }
    }
}
