package com.norbefen.djdangdut;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast instead of opening the share dialog.
 */
final class Audio343570$19 implements Runnable {
   final Audio343570 audio;
   Audio343570$19(Audio343570 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // dialog 3 is shown while the track info is being fetched
      audio.removeDialog(3);

      Toast.makeText(audio,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).
         show();
   }
}
