/*
 * Callback for a live-stream info request about one audio item: a result goes with that item to
 * the activity's handleTrackInfo, and some errors store their message on the activity.
 */
package com.solrivo;

final class AudioplayerActivity$16
        implements LiveStreamInfoTask.ResultListener {
    final AudioItem audioItem;
    final AudioplayerActivity this$0;

    @Override
    public final void onError(final String errorMessage, final int responseCode) {
        // Only codes -3 and -1 are kept; any other code leaves errorMessage as it was.
        if (responseCode == -3 || responseCode == -1) {
            this$0.errorMessage = errorMessage;
        }
    }

    @Override
    public final void onResult(final LoadResult result) {
        this$0.handleTrackInfo(audioItem, result);
    }

    AudioplayerActivity$16(final AudioplayerActivity activity, final AudioItem item) {
        this.this$0 = activity;
        this.audioItem = item;
    }
}
