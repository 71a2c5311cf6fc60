/*
 * Shows dialog 2 for one item with only its title and description, after closing dialog 3.
 */
package com.norbefen.djdangdut;

final class Audio347123$18 implements Runnable {

    final Audio347123 audio;
    final AudioItem item;

    Audio347123$18(Audio347123 audio347123, AudioItem audioitem) {
        super();
        this.audio = audio347123;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio347123.access$5300(audio);
        Audio347123.access$5500(audio);
        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are blanked so no earlier values stay visible.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio347123.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
