/*
 * Passes track info read for an AudioItem on to the owner activity through its access$3300 helper.
 */
package com.solrivo;

final class TrackInfoLoadListener implements TrackInfoReader.TrackInfoListener {
	final AudioplayerActivity owner;
	final AudioItem item;
	
	TrackInfoLoadListener(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo track_info) {
    	AudioplayerActivity.access$3300(this.owner, this.item, track_info);
    }

    @Override
    public final void onError(final String error_msg, final int frame_index) {
        // Only frame indexes -3 and -1 store the message in trackInfoError; any other error is
        // ignored.
        if (frame_index == -3 || frame_index == -1) {
        	this.owner.trackInfoError = error_msg;
        }
    }
}
