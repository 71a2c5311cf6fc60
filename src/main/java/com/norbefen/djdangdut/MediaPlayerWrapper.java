package com.norbefen.djdangdut;

import android.media.MediaPlayer;

/**
 * The service's media player: a MediaPlayer for one track that tells which operations its source
 * supports (a live stream has no length, so it cannot seek).
 */
class MediaPlayerWrapper extends MediaPlayer {
    enum Operation { SEEK_TO }

    private final boolean live;

    MediaPlayerWrapper(boolean live) {
        this.live = live;
    }

    boolean isSupported(Operation operation) {
        return !live;
    }
}
