/*
 * Shows dialog 2 for an item using only its title and description, leaving the artist, album, year
 * and Shoutcast fields blank.
 */
package com.norbefen.djdangdut;

final class Audio343565$18 implements Runnable
{
  Audio343565$18(Audio343565 audio343565, AudioItem paramAudioItem) {
    this.audio = audio343565;this.item = paramAudioItem; }
  
  final Audio343565 audio;final AudioItem item;
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio343565.access$5300(this.audio);
    // Unlike the TrackInfo listener, this calls access$5500 before the fields are filled.
    Audio343565.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio343565.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
