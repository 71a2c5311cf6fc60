/*
 * Fills the owning Audio315402's track-info fields for one item from a TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio315402$17 implements TrackInfoListener
{
  Audio315402$17(Audio315402 audio315402, AudioItem paramAudioItem) {
    this.audio = audio315402;this.item = paramAudioItem; }
  
  final Audio315402 audio;final AudioItem item;
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio315402.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo blanks the artist, album and year. The Shoutcast field is cleared either
    // way, and the description comes from the item.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // access$5100 runs only after all fields are set, and showingTrackInfo is raised before dialog
    // 2 is shown.
    Audio315402.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio315402.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
