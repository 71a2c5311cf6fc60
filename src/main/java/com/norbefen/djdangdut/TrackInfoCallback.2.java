/*
 * Receives a track-info lookup for one item and shows it in the activity's dialog 2 after removing
 * dialog 3. Title and description come from the item; artist, album and year come from the result.
 */
package com.norbefen.djdangdut;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio347126 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio347126 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        audio.removeDialog(3);
        audio.dismissBlockingWait();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so stale values
        // from an earlier item are cleared.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.assembleTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.restartFlipping();
        audio.showDialog(2);
    }
}
