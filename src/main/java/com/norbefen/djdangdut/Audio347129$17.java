/*
 * Receives the track info for one item. It closes dialog 3, resets and fills the owner's
 * track-info fields from the item and the result, refreshes the views, and then shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347129$17 implements TrackInfoListener {
    final Audio347129 owner;

    Audio347129$17(Audio347129 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio347129.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With null info, artist, album and year become empty, so only the title and description
        // show.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio347129.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio347129.stopRefreshIndicator(this.owner);
        this.owner.showDialog(2);
    }

    final AudioItem item;
}
