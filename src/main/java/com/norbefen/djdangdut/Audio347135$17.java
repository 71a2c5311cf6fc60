/*
 * Callback that fills the activity's track-info fields from the fetched track data and the item's
 * own title and description, then removes dialog 3 and shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio347135$17 implements TrackInfoListener {
	final Audio347135 audio;
	final AudioItem item;

	Audio347135$17(Audio347135 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoFetched(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio347135.resetTrackInfoViews(audio);
		audio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year set blank so values
		// from an earlier track do not remain.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio347135.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		Audio347135.hideTrackInfoLoading(audio);
		audio.showDialog(2);
	}
}
