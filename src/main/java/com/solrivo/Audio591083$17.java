/*
 * A DetailsCallback that, once media details arrive, removes dialog 3, fills the info fields of
 * audio from item and mediaInfo, and then shows dialog 2.
 */
package com.solrivo;

final class Audio591083$17
	implements DetailsCallback {

    final /* synthetic */ Audio591083 audio;
    final /* synthetic */ AudioItem item;

    // constructor
    Audio591083$17(
    	final Audio591083 audioParam,
    	final AudioItem itemParam) {
		this.audio = audioParam;
		this.item = itemParam;
    }

	@Override
	public final void onDetails(MediaInfo mediaInfo) {
				
    	audio.removeDialog(3);
		Audio591083
			.access$5300(audio);

        audio.infoTitle =
        	item.title;

		// A null mediaInfo still shows the dialog, with empty artist, album and genre.
		if(null != mediaInfo) {
            audio.infoArtist = 
            	mediaInfo.artist;
            audio.infoAlbum = 
            	mediaInfo.album;
            audio.infoGenre = 
            	mediaInfo.genre;
		}
		else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
		}
        // The comment is always empty, and the description always comes from item.
        audio.infoComment = "";
		audio.infoDescription =
			item.description;

        Audio591083
        	.access$5100(audio);

		audio.showingInfo =
			true;

		Audio591083
			.access$5500(audio);

		audio.showDialog(2);	
	}
}
