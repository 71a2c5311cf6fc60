/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio347130$19 implements Runnable {
	final Audio347130 outer;

	Audio347130$19(Audio347130 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, 1).show();
	}
}
