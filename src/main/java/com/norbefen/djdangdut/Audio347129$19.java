/*
 * Closes dialog 3 and tells the user by toast that track info could not be fetched.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio347129$19 implements Runnable {
    final Audio347129 owner;

    Audio347129$19(Audio347129 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
