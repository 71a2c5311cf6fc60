/*
 * Shows track info for one item: it closes dialog 3, fills the outer screen's track-info fields
 * from the result (empty strings when it is null), always takes the title and description from the
 * item, marks track info as showing and opens dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347133$17 implements TrackInfoListener
{
	Audio347133$17(Audio347133 paramAudio347133, AudioItem paramAudioItem)
	{
		this.outer = paramAudio347133;
		this.item = paramAudioItem;
	}
  
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audio347133.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio347133.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio347133.access$5500(this.outer);
		this.outer.showDialog(2);
	}
  
  final Audio347133 outer;
  final AudioItem item;
}
