package com.solrivo;

final class Audio591083$16
implements StreamMetadataTask.TrackInfoListener {
	
    final /* synthetic */ Audio591083 audio;
    final /* synthetic */ AudioItem item;
    
    // constructor
    Audio591083$16(
    	final Audio591083 audioParam,
    	final AudioItem itemParam) {
		this.audio = audioParam;
		this.item = itemParam;
    }
    
    /**
     * Passes the received track info on to the activity.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio591083.access$3300(
        	audio,
            item,
            trackInfo);
    }

    /**
     * Keeps the title for error codes -3 and -1.
     */
    @Override
    public final void onError(String title, int errorStatus) {
    	// Any other error status leaves errorTitle unchanged.
    	if (errorStatus == -3 || errorStatus == -1) {
    		audio.errorTitle = title;
        }
    }
}
