/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info could
 * not be fetched.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio347123$19 implements Runnable {

    final Audio347123 audio;

    Audio347123$19(Audio347123 audio347123){
        super();
        audio = audio347123;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
