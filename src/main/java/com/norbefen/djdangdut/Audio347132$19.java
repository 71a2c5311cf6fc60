/*
 * Removes dialog 3 and shows a long toast on the owner with the unable_to_get_track_info string.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio347132$19 implements Runnable {
    final Audio347132 owner;

    Audio347132$19(Audio347132 author) {
        owner = author;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
