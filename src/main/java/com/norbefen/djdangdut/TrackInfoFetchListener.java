package com.norbefen.djdangdut;

// Pendengar final sederhana untuk melakukan penyelesaian fetch track info
final class TrackInfoFetchListener implements Fetcher.ResultListener {
	final Audio347131 audio;
	final AudioItem item;

	TrackInfoFetchListener(Audio347131 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onMessage(String message, int status) {
		// Simpan pesan hanya untuk status -3 dan -1
		if (status == -0x3 || status == -0x1) {
			// Only statuses -3 and -1 store the message as lastErrorHtml; other statuses keep the
			// previous value.
			audio.lastErrorHtml = message;
		}
	}
}
