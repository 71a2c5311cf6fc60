/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio347126 audio;

    TrackInfoErrorRunnable(final Audio347126 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
