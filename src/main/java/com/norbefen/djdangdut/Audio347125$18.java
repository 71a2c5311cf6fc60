/*
 * Shows the info dialog for one item using only its own title and description, with the other info
 * fields blanked.
 */
package com.norbefen.djdangdut;

    final class Audio347125$18 implements Runnable {
        final Audio347125 outer;
        final AudioItem item;
        Audio347125$18(Audio347125 mainActivity, AudioItem item) {
            this.outer = mainActivity;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.stopBlink();

            // Unlike the TrackInfoListener path, the animation starts before the fields are
            // filled.
            outer.startRefreshAnimation();

            // Every field is overwritten, so nothing from an earlier track remains.
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoShoutcast = "";
            outer.infoDescription = item.description;

            // Update the UI
            outer.refreshTrackInfo();

            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
