/*
 * Receives a fetched TrackInfo for an AudioItem, then removes dialog 3 and clears the pending
 * request fields on Audio347124. It fills the info fields from the item and the result, resets the
 * scroll position and shows dialog 2.
 */
package com.norbefen.djdangdut;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio347124 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoItem = null;
        this.activity.infoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, the same as
        // ShowTrackInfoRunnable; shoutcast is always blank here.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.infoTask = null;
        this.activity.showDialog(2);
    }

    TrackInfoCallback(Audio347124 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
