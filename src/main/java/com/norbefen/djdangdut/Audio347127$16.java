/*
 * Listener tied to one Audio347127 and one AudioItem. It passes Shoutcast info to showTrackInfo
 * for that item and keeps the raw HTML of responses with code -3 or -1 in lastBadHtml.
 */
package com.norbefen.djdangdut;

final class Audio347127$16 implements TrackInfoListener.Listener {

    final Audio347127 audio;
    final AudioItem audioItem;

    Audio347127$16(final Audio347127 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onResponse(final String htmlString, final int code) {
        // All other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            audio.lastBadHtml = htmlString;
            break;
        }
    }

}
