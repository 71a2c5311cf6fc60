/*
 * Runnable that shows track info with no looked-up details: it keeps the item's title and
 * description, clears the other fields, and shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio351108$18 implements Runnable {
    final Audio351108 audio;
    final AudioItem item;
    
    Audio351108$18(Audio351108 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio351108.access$5300(this.audio);
        // access$5500 runs here before the fields are filled, whereas Audio351108$17 calls it
        // after them.
        Audio351108.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio351108.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
