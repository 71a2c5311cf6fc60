/*
 * A Runnable that fills the activity's track-info fields from one item's title and description,
 * clears artist, album, year and Shoutcast text so no earlier values remain, then assembles the
 * display and shows dialog 2 after removing dialog 3.
 */
package com.norbefen.djdangdut;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio347126 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio347126 audio,
                          final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {

        audio.removeDialog(3);
        audio.dismissBlockingWait();
        audio.restartFlipping();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.assembleTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
