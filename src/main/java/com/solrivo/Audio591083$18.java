/*
 * A Runnable that fills the info fields of audio from item alone, leaving artist, album, genre and
 * comment empty, then removes dialog 3 and shows dialog 2.
 */
package com.solrivo;

final class Audio591083$18
implements Runnable {

    final /* synthetic */ Audio591083 audio;
    final /* synthetic */ AudioItem item;
    
    // constructor
    Audio591083$18(
    	final Audio591083 audioParam,
    	final AudioItem itemParam) {
		this.audio = audioParam;
		this.item = itemParam;
    }

    @Override
    public final void run() {
				
    	audio.removeDialog(3);
		Audio591083
			.access$5300(audio);

		// Here access$5500 runs before the fields are set.
		Audio591083
			.access$5500(audio);

        audio.infoTitle =
        	item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre ="";
		audio.infoComment = "";
		audio.infoDescription =
			item.description;

		Audio591083
        	.access$5100(audio);

		audio.showingInfo =
			true;
		audio.showDialog(2);                 		
    }
}
