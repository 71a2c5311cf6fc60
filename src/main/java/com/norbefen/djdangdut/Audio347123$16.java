/*
 * Listens for Shoutcast info on one AudioItem: the info goes with that item to
 * Audio347123.access$3300.
 */
package com.norbefen.djdangdut;

final class Audio347123$16 implements ShoutcastInfoFetcher.Listener {

    final Audio347123 audio347123;

    Audio347123$16(Audio347123 audio347123, AudioItem audioitem) {
        super();
        this.audio347123 = audio347123;
        this.item = audioitem;
    }

    final AudioItem item;

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
            Audio347123.access$3300(audio347123, item, shoutcastinfo);
    }

    @Override
    public final void onFailure(String response, int errorCode) {
        // Only error codes -1 and -3 keep the response text in lastBadHtml; others are ignored.
        if(errorCode != -3 && errorCode != -1)
            return;
        audio347123.lastBadHtml = response;
    }
}
