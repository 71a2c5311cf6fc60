package com.norbefen.djdangdut;

/**
 * An anonymous implementation of the track info asynchronous listener interface.
 */
final class Audio347129$16 implements Fetcher.ResultListener {

    /**
     * Creates the anonymous implementation of the asynchronous result listener for the track info
     * asynchronous task.
     *
     * @param i the audio item
     */
    Audio347129$16(final Audio347129 player, final AudioItem i) {
        super();
        this.player = player;
        item = i;
    }

    @Override
    public final void onResult(AudioResult result) {
        Audio347129.showTrackInfo(player, item, result);
    }

    @Override
    public final void onError(String httpData, int status) {
        // Only statuses -3 and -1 keep the raw response in lastBadHtml; every other error status
        // is ignored.
        switch (status) {
            case -3:
            case -1:
                player.lastBadHtml= httpData;
                break;
        }
    }

    final Audio347129 player;
    final AudioItem item;
}
