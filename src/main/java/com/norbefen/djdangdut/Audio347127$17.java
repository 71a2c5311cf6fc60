/*
 * Callback for a track info lookup on one AudioItem. It removes dialog 3, clears and refills the
 * track info fields from the item and the result, marks the track info as showing, prepares it and
 * opens dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347127$17 implements TrackInfoCallback {

    final Audio347127 audio;
    final AudioItem audioItem;

    Audio347127$17(final Audio347127 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year as empty strings, so dialog 2 still opens
        // with the item's title and description.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.contactAuthor();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }

}
