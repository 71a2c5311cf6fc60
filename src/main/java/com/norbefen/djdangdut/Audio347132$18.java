/*
 * Shows the track info dialog for an item without lookup data: after clearing dialog 3 and the old
 * dialog and stopping the position timer, it takes only the title and description from the item
 * and blanks every other text field.
 */
package com.norbefen.djdangdut;

final class Audio347132$18 implements Runnable {
    final Audio347132 owner;
    final AudioItem item;

    Audio347132$18(Audio347132 author, AudioItem item) {
        owner = author;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.stopPositionTimer();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.requestTrackInfoImage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
