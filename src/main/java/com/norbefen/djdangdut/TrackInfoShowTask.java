package com.norbefen.djdangdut;

// Task sederhana untuk invoke dialog track info tanpa detil tambahan
final class TrackInfoShowTask implements Runnable {
	final Audio347131 audio;
	final AudioItem item;

	TrackInfoShowTask(Audio347131 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Hapus dialog info track loading sekarang agar bisa gunakan lagi
		// nantinya
		audio.removeDialog(3);

		// Siapkan teks info track
		audio.initTrackInfoText();

		audio.releaseTrackInfoDelegate();

		// Siapkan detil info track
		audio.trackInfoTitle = item.title;
		// Blank the fields a previous track may have filled, since only the item's title and
		// description are set here.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Toggle status scroll dan invoke dialog
		audio.setTrackInfoScrollStatus();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
