/*
 * Runnable for Audio347124 that removes dialog 3 and shows a Toast.LENGTH_LONG toast saying the
 * track info could not be fetched.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio347124 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

    ShowTrackInfoErrorRunnable(Audio347124 activity) {
        this.activity = activity;
    }
}
