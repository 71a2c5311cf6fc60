/*
 * Listener for a metadata fetch on one item: success hands the fetched stream info to the
 * activity's track-info display, and two error codes record the raw response.
 */
package com.norbefen.djdangdut;

final class Audio347135$16 implements MetadataFetchTask.Listener {
	final Audio347135 audio;
	final AudioItem item;

	Audio347135$16(Audio347135 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoFetched(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onFetchError(String html, int errorCode) {
		// Keep the response only for error codes -3 and -1
		switch (errorCode) {
			// Any other error code leaves lastBadHtml holding whatever it held before.
			case -3:
			// Fall-through
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}
}
