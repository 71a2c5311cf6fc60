/*
 * Receives track info for one AudioItem, closes dialog 3, stops the blinking, fills the activity's
 * info fields and then shows dialog 2.
 */
package com.norbefen.djdangdut;

    final class Audio347125$17 implements TrackInfoListener {
        final Audio347125 outer;
        final AudioItem item;
        Audio347125$17(Audio347125 mainActivity, AudioItem item) {
            this.outer = mainActivity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            outer.removeDialog(3);
            outer.stopBlink();

            outer.infoTitle = item.title;
            // When there is no result, artist, album and year are blanked so that values from an
            // earlier track are not shown.
            if (result != null) {
                outer.infoArtist = result.artist;
                outer.infoAlbum = result.album;
                outer.infoYear = result.year;
            }
            else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoShoutcast = "";
            outer.infoDescription = item.description;

            // Update the UI
            outer.refreshTrackInfo();

            outer.showingTrackInfo = true;
            outer.startRefreshAnimation();
            outer.showDialog(2);
        }
    }
