/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio315402$19 implements Runnable
{
  Audio315402$19(Audio315402 audio315402) {
    this.audio = audio315402; }
  
  final Audio315402 audio;
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
