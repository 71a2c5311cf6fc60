/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio347127$19 implements Runnable {

    final Audio347127 audio;

    Audio347127$19(final Audio347127 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
