/*
 * Removes dialog 3 and shows a long toast that track info could not be got.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio347134$19 implements Runnable {
	
	final Audio347134 outer;
	
	Audio347134$19(final Audio347134 audioPane274) {
		this.outer = audioPane274;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		// The outer Audio347134 is the toast's context.
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
			
	}
}
