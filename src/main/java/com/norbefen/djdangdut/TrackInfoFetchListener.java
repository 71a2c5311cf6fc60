package com.norbefen.djdangdut;

// Pendengar final sederhana untuk melakukan penyelesaian fetch track info
final class TrackInfoFetchListener implements MetadataFetchTask.Listener {
	final Audio347131 audio;
	final AudioItem item;

	TrackInfoFetchListener(Audio347131 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Simpan url hanya untuk status -3 dan -1
		if (status == -3 || status == -1) {
			// Only statuses -3 and -1 store the stream's url as lastErrorHtml; other statuses keep
			// the previous value.
			audio.lastErrorHtml = url;
		}
	}
}
