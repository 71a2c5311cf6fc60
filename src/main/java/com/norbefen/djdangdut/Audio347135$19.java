/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio347135$19 implements Runnable {
	final Audio347135 audio;

	Audio347135$19(Audio347135 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
