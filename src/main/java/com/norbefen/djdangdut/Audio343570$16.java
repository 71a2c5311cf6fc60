/*
 * Receives the outcome of a share request for one audio item, passing results to
 * Audio343570.access$3300 and keeping error text on the activity.
 */
package com.norbefen.djdangdut;

final class Audio343570$16 implements ShareRequest.Listener {
   final Audio343570 audio;
final AudioItem item;
   Audio343570$16(Audio343570 audio, AudioItem item) {
      this.audio = audio;
this.item = item;
   }

   @Override
   public final void onResult(ShareResult result) {
      Audio343570.access$3300(audio, item, result);
   }

   @Override
   public final void onError(String error, int queryId) {
      // Only query ids -3 and -1 store the error message; any other id is ignored.
      switch (queryId) {

         case -3:
         case -1:
            audio.shareErrorMessage = error;

            break;
      }
   }
}
