/*
 * Shows track info built only from the AudioItem: it removes dialog 3, clears the pending request
 * fields, and copies in the item's title and description. It blanks artist, album, year and
 * shoutcast and resets the scroll position before showing dialog 2.
 */
package com.norbefen.djdangdut;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio347124 activity;
    final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoItem = null;
        this.activity.infoTask = null;
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    ShowTrackInfoRunnable(Audio347124 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
