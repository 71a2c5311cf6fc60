/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

    final class Audio347125$19 implements Runnable {
        final Audio347125 outer;
        Audio347125$19(Audio347125 mainActivity) {
            this.outer = mainActivity;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
