/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio343565$19 implements Runnable
{
  Audio343565$19(Audio343565 audio343565) {
    this.audio = audio343565; }
  
  final Audio343565 audio;
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
