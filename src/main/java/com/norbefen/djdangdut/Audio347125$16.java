/*
 * Callback for a track-info fetch bound to one AudioItem: a result goes to the activity's
 * showTrackInfo.
 */
package com.norbefen.djdangdut;

    /**
     * Callback from fetching the track info
     *
     */
    final class Audio347125$16 implements Fetcher.ResultListener {
        final Audio347125 outer;
        final AudioItem item;
        Audio347125$16(Audio347125 mainActivity, AudioItem item) {
            this.outer = mainActivity;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String msg, int resId) {
            // Only for error codes -3 and -1 is the message kept in lastBadHtml; other errors are
            // dropped.
            if (resId == -3 || resId == -1) {
                // Keep the message for these error codes
                outer.lastBadHtml = msg;
            }
        }
    }
