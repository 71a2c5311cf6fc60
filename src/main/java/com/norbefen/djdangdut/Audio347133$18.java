/*
 * Fallback that shows track info with only the item's title and description, setting artist,
 * album, year and shoutcast to empty strings; it closes dialog 3 first and opens dialog 2 last,
 * after marking track info as showing.
 */
package com.norbefen.djdangdut;

final class Audio347133$18 implements Runnable
{
	Audio347133$18(Audio347133 paramAudio347133, AudioItem paramAudioItem)
	{
		this.outer = paramAudio347133;
		this.item = paramAudioItem;
	}
  
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio347133.access$5300(this.outer);
		Audio347133.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio347133.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
  
  final Audio347133 outer;
  final AudioItem item;
}
