package com.norbefen.djdangdut;

// Pendengar sederhana untuk menampilkan dialog track info setelah info track didapatkan
final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio347131 audio;
	final AudioItem item;

	TrackInfoDialogListener(Audio347131 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Hapus dialog info track loading sekarang agar bisa gunakan lagi
		// nantinya
		audio.removeDialog(3);

		// Siapkan teks info track
		audio.initTrackInfoText();

		// Siapkan detil info track
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blanked so no values
		// from a previous track remain.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Toggle status scroll dan invoke dialog
		audio.setTrackInfoScrollStatus();
		audio.showingTrackInfo = true;
		audio.releaseTrackInfoDelegate();
		// Dialog 2 shows the fields set above, so they must all be assigned before this call.
		audio.showDialog(2);
	}
}
