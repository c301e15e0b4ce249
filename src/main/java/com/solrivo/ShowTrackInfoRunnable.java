/*
 * Fills the owner activity's track-info fields from the AudioItem alone, leaving artist, album,
 * genre and sample rate empty, after closing dialog 3 and calling two owner helpers; it then sets
 * trackInfoShown and shows dialog 2.
 */
package com.solrivo;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run() {
		this.owner.removeDialog(3);
    	AudioplayerActivity.access$5300(this.owner);
    	AudioplayerActivity.access$5500(this.owner);

    	this.owner.trackInfoTitle = item.title;
    	this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoGenre = "";
    	this.owner.trackInfoSampleRate = "";
    	this.owner.trackInfoDescription = item.description;
    	AudioplayerActivity.access$5100(this.owner);
    	this.owner.trackInfoShown = true;
		this.owner.showDialog(2);
    }
}
