/*
 * Connects an AudioService to the system AudioManager for audio focus. Focus is requested and
 * abandoned through either the AudioFocusRequest calls or the older stream-type calls, which
 * register this object as the listener. Focus changes then pause the service and note whether to
 * resume it when focus returns.
 */
package com.norbefen.djdangdut;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for an AudioService, and pauses the service while another
 * app holds the focus: after a short loss it resumes when the focus comes back.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * True only after a transient loss that interrupted playback, and cleared when focus comes
     * back.
     */
    private boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, service.getFocusGain())
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeOnGain) {
                resumeOnGain = false;
                service.playIfPaused(new android.content.Intent());
            }
        } else if (focusChange < 0) {
            // Losses are negative. A transient loss while playing gives true, while a permanent
            // loss, or any loss while paused, gives false, so regaining focus later does nothing.
            resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS && service.isPlaying();
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                service.audioFocus = AudioService.FocusState.NoFocus;
            }
            service.pauseIfPlaying();
        }
    }
}
