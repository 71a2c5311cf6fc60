/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio351108$19 implements Runnable {
	final Audio351108 audio;
	
	Audio351108$19(Audio351108 audio) {
        this.audio = audio;
    }
	
	@Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
