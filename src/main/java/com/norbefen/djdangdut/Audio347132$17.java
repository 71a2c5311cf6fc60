/*
 * Handles a track info lookup for one audio item: it clears dialog 3 and the track info dialog and
 * fills the owner's track info fields from the result and the item, then requests an image, stops
 * the position timer and shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347132$17 implements TrackInfoListener {
    final Audio347132 owner;
    final AudioItem item;

    Audio347132$17(Audio347132 author, AudioItem item) {
        owner = author;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.requestTrackInfoImage();
        owner.showingTrackInfo = true;
        owner.stopPositionTimer();
        owner.showDialog(2);
    }
}
