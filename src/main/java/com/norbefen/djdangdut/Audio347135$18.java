/*
 * Runnable that shows the track-info dialog for an item using only its title and description, with
 * artist, album, year and shoutcast all blank.
 */
package com.norbefen.djdangdut;

final class Audio347135$18 implements Runnable {
	final Audio347135 audio;
	final AudioItem item;

	Audio347135$18(Audio347135 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, the same order as the track-info
		// listener's path.
		audio.removeDialog(3);
		Audio347135.resetTrackInfoViews(audio);
		Audio347135.hideTrackInfoLoading(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio347135.updateTrackInfoText(audio);
		
		// Set flag indicating that track info is showing
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
