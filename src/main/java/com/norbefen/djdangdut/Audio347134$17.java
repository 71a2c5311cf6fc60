/*
 * Fills the track-info fields of Audio347134 for one audio item from a TrackInfo result, then
 * removes dialog 3 and shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347134$17 implements TrackInfoListener {
	
	final Audio347134 outer;
	final AudioItem item;

	Audio347134$17(
		final Audio347134 audioPane274,
		final AudioItem audioItem
	) {
		this.outer = audioPane274;
		this.item  = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		outer.removeDialog(3);
		// The reset runs before any field is assigned, so the values set below are what remain.
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum  = trackInfo.album;
			outer.trackInfoYear   = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDialog();
		outer.showDialog(2);
		
	}
}
