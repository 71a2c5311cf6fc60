/*
 * Prepares the share fields of Audio343570 for one item with artist, title and album left empty,
 * then sets the share flag and shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio343570$18 implements Runnable {
   final Audio343570 audio;
final AudioItem item;
   Audio343570$18(Audio343570 audio, AudioItem item) {
      this.audio = audio;
this.item = item;
   }

   @Override
   public final void run() {
      // dialog 3 is shown while the track info is being fetched
      audio.removeDialog(3);

  Audio343570.access$5300(audio);

      // Here access$5500 runs before the share fields are filled, whereas the track-info listener
      // calls it only after setting the flag.
      Audio343570.access$5500(audio);

      audio.shareTrackId = item.trackId;
      audio.shareArtist = "";
      audio.shareTitle = "";
      audio.shareAlbum = "";
      audio.shareComment = "";
      audio.shareName = item.name;

      Audio343570.access$5100(audio);

      audio.shareDialogRequested = true;

      audio.showDialog(2);
   }
}
