/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.norbefen.djdangdut;

import android.widget.Toast;

final class Audio347128$19 implements Runnable {
  final Audio347128 outer;
  
  Audio347128$19(Audio347128 audio347128) {
    super();
    outer = audio347128;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
