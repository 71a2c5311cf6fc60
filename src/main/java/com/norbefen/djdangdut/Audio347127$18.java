/*
 * Runnable that removes dialog 3, resets and prepares the track info, fills in only the item's
 * title and description with every other field empty, then opens dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347127$18 implements Runnable {

    final Audio347127 audio;
    final AudioItem audioItem;

    Audio347127$18(final Audio347127 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.contactAuthor();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
