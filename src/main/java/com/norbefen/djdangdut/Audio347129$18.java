/*
 * Shows track info with only the item's title and description, leaving artist, album, year and
 * shoutcast empty. It closes dialog 3 first and then opens dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347129$18 implements Runnable {
    final Audio347129 owner;

    Audio347129$18(Audio347129 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio347129.resetTrackInfoState(this.owner);
        Audio347129.stopRefreshIndicator(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio347129.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final AudioItem item;
}
