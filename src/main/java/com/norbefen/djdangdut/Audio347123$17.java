/*
 * When track info arrives for one item, closes dialog 3, fills the activity's trackInfo fields
 * from the item and the result, marks track info as showing and opens dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347123$17 implements TrackInfoListener {

    final Audio347123 audio;
    final AudioItem item;

    Audio347123$17(Audio347123 audio347123, AudioItem audioitem) {
        super();
        this.audio = audio347123;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio347123.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year rather than nulls.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared so text left from earlier track info is not shown.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio347123.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio347123.access$5500(audio);
        audio.showDialog(2);
    }
}
