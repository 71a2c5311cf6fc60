package com.norbefen.djdangdut;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
final class Audio347133$19 implements Runnable
{
	Audio347133$19(Audio347133 paramAudio347133)
	{
		this.outer = paramAudio347133;
	}
  
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
  
  final Audio347133 outer;
}
