/*
 * Opens the track-info dialog with only the item's title and description, leaving artist, album,
 * year and the shoutcast field empty.
 */
package com.norbefen.djdangdut;

final class Audio347128$18 implements Runnable {
  final Audio347128 outer;
  
  final AudioItem item;
  
  Audio347128$18(Audio347128 audio347128, AudioItem audioItem) {
    super();
    outer = audio347128;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.stopTimeBlink();
    outer.showRefreshProgress();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshPlaylistView();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
