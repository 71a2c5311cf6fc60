/*
 * Fills the share fields of Audio343570 for one item from fetched track info, then sets the share
 * flag and shows dialog 2.
 */
package com.norbefen.djdangdut;

final class Audio343570$17 implements TrackInfoListener {
   final Audio343570 audio;
final AudioItem item;
   Audio343570$17(Audio343570 audio, AudioItem item) {
      this.audio = audio;
this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // dialog 3 is shown while the track info is being fetched
      audio.removeDialog(3);

      Audio343570.access$5300(audio);

      audio.shareTrackId = item.trackId;

      // Without track info the artist, title and album become empty strings, while the track id
      // and name still come from the item.
      if (trackInfo != null) {
         audio.shareArtist = trackInfo.artist;
         audio.shareTitle = trackInfo.title;
         audio.shareAlbum = trackInfo.album;
      }
      else {
         audio.shareArtist = "";
         audio.shareTitle = "";
         audio.shareAlbum = "";
      }

      audio.shareComment = "";
      audio.shareName = item.name;
      Audio343570.access$5100(audio);

      // The flag is set before access$5500 and showDialog(2) run.
      audio.shareDialogRequested = true;

      Audio343570.access$5500(audio);

      audio.showDialog(2);
   }
}
