/*
 * Receives track info for one audio item, fills the activity's track-info fields from the info and
 * the item, then shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347130$17 implements TrackInfoListener {
	final Audio347130 outer;

	final AudioItem item;

	Audio347130$17(Audio347130 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings; title and description always
		// come from the item.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		// The flag is set before the dialog is prepared and shown.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
