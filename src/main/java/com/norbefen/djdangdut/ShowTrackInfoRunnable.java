package com.norbefen.djdangdut;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio347124 activity;
    final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio347124.access$5300(this.activity);
        // Unlike TrackInfoCallback, this runs before the info fields are assigned.
        Audio347124.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        // No track info is available here, so only the item's title and description are shown.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        Audio347124.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    ShowTrackInfoRunnable(Audio347124 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
