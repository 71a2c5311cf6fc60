/*
 * Track-info callback: it closes dialog 3, fills the Audio351108 track-info fields from the item
 * and the TrackInfo, then shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio351108$17 implements TrackInfoListener {
    final Audio351108 audio;
    final AudioItem item;
    
    Audio351108$17(Audio351108 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio351108.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, while the title and
        // description still come from the item.
        if (info != null) {
                this.audio.trackInfoArtist = info.artist;
                this.audio.trackInfoAlbum = info.album;
                this.audio.trackInfoYear = info.year;
        }
        else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, because TrackInfo supplies no value for it
        // here.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio351108.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio351108.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
