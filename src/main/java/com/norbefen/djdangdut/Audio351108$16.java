/*
 * Fetch listener that passes each result, with the AudioItem it was made for, to
 * Audio351108.access$3300, and keeps the HTML from statuses -3 and -1 in lastBadHtml.
 */
package com.norbefen.djdangdut;

final class Audio351108$16 implements Fetcher.ResultListener {
    final Audio351108 audio;
    final AudioItem item;
    Audio351108$16(Audio351108 audio2, AudioItem item2) {
        this.audio = audio2;
        this.item = item2;
    }
    
    @Override
    public final void onResult(AudioResult audioResult) {
        Audio351108.access$3300(this.audio, this.item, audioResult);
    }
    
    @Override
    public final void onStatus(String html, int status) {
        if ((status != -3) && (status != -1))
                return;
        this.audio.lastBadHtml = html;
    }
}
