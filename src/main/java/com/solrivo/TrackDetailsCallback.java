/*
 * Copies MediaInfo for an AudioItem into the owner activity's track-info fields, taking the title
 * and description from the item. A null MediaInfo leaves artist, album and genre empty, and the
 * sample rate is always empty. It ends by setting trackInfoShown and showing dialog 2.
 */
package com.solrivo;

final class TrackDetailsCallback implements DetailsCallback {
	final AudioplayerActivity owner;
	final AudioItem item;
	
	TrackDetailsCallback(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDetails(final MediaInfo media_info) {
		this.owner.removeDialog(3);
    	AudioplayerActivity.access$5300(this.owner);

    	this.owner.trackInfoTitle = item.title;

    	if (media_info != null) {
    		this.owner.trackInfoArtist = media_info.artist;
    		this.owner.trackInfoAlbum = media_info.album;
    		this.owner.trackInfoGenre = media_info.genre;
    	}
    	else {
    		this.owner.trackInfoArtist = "";
    		this.owner.trackInfoAlbum = "";
    		this.owner.trackInfoGenre = "";
    	}
    	
    	this.owner.trackInfoSampleRate = "";
    	this.owner.trackInfoDescription = item.description;
    	
    	AudioplayerActivity.access$5100(this.owner);
    	this.owner.trackInfoShown = true;
    	AudioplayerActivity.access$5500(this.owner);

		this.owner.showDialog(2);
    }
}
