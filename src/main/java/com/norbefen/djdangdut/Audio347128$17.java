/*
 * Fills the outer screen's track-info fields from the item and the received info, then refreshes
 * and shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347128$17 implements TrackInfoListener {
  final Audio347128 outer;
  final AudioItem item;
  
  Audio347128$17(Audio347128 audio347128, AudioItem audioItem) {
    super();
    outer = audio347128;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    outer.stopTimeBlink();
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshPlaylistView();
    outer.showingTrackInfo = true;
    outer.showRefreshProgress();
    outer.showDialog(2);
  }
}
