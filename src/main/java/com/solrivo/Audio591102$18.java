package com.solrivo;

final class Audio591102$18
implements Runnable {
    final Audio591102 activity;
    final AudioItem item;

    Audio591102$18(Audio591102 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio591102.access$5300(this.activity);
        Audio591102.access$5500(this.activity);
        // Fallback without media info: only the title and url come from the item, and every other
        // field is cleared.
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audio591102.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
