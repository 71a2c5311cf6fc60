/*
 * Plays soundboard clips through the playback machinery inherited from AudioService, supplying its
 * own stream type, focus gain, action strings and focus handling. onStartCommand matches each
 * intent's action and routes it to an inherited playback call. A play request while a clip is
 * already playing seeks back to the start before delegating. Audio focus is tracked in audioFocus,
 * which changes only when focusHelper reports success. API 26 and later use a cached
 * AudioFocusRequest, and earlier releases pass an integer focus gain. The lifecycle, error and
 * progress hooks are left empty.
 */
package com.norbefen.djdangdut;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built once by buildFocusRequest and then reused, so abandoning focus passes the same request
     * object that was used to gain it.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getStreamType() { return 1; }
    @Override
    final int getFocusGain() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.norbefen.djdangdut.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.norbefen.djdangdut.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.norbefen.djdangdut.soundboard.action.STOP";
    }
    @Override
    public final String getNextAction() {
        return "com.norbefen.djdangdut.soundboard.action.SKIP";
    }
    @Override
    public final String getPreviousAction() {
        return "com.norbefen.djdangdut.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(3)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusHelper)
                .build();
        }
        return focusRequest;
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest exists only from API 26, so older devices request focus with a plain
        // focus-gain value.
        if (Build.VERSION.SDK_INT >= 26) {
            // Skips the request when focus is already held or no helper exists; a refused request
            // leaves audioFocus unchanged.
            if (audioFocus != FocusState.Focused && focusHelper != null) {
                if (focusHelper.requestFocus(buildFocusRequest())) {
                    audioFocus = FocusState.Focused;
                }
            }
        } else {
            if (audioFocus != FocusState.Focused && focusHelper != null) {
                if (focusHelper.requestFocus(3)) {
                    audioFocus = FocusState.Focused;
                }
            }
        }
    }
    @Override
    final void abandonFocus() {
        // Mirrors requestFocus: only held focus is released, and the state returns to NoFocus only
        // when the helper reports success.
        if (Build.VERSION.SDK_INT >= 26) {
            if (audioFocus == FocusState.Focused && focusHelper != null) {
                if (focusHelper.abandonFocus(buildFocusRequest())) {
                    audioFocus = FocusState.NoFocus;
                }
            }
        } else {
            if (audioFocus == FocusState.Focused && focusHelper != null) {
                if (focusHelper.abandonFocus()) {
                    audioFocus = FocusState.NoFocus;
                }
            }
        }
    }

    /**
     * The seek happens only when the wrapper reports SEEK_TO as supported; otherwise the call goes
     * straight to super.play.
     */
    @Override
    final void play(Intent intent) {
        // restart from the beginning when already playing
        if (state == PlaybackState.Playing && mediaPlayer != null
                && mediaPlayer.isSupported(MediaPlayerWrapper.Operation.SEEK_TO)) {
            mediaPlayer.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onServiceStart() {
    }
    @Override
    protected final void onServicePause() {
    }
    @Override
    protected final void onServiceStop() {
    }
    @Override
    protected final void onServiceRelease() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the strings, does nothing; START_NOT_STICKY
        // stops the system from recreating the service with a null intent after killing it.
        if (intent != null) {
            String action = intent.getAction();
            // Calling equals on the constant avoids a NullPointerException when the intent has no
            // action.
            if ("com.norbefen.djdangdut.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            else if ("com.norbefen.djdangdut.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.norbefen.djdangdut.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.norbefen.djdangdut.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.norbefen.djdangdut.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.norbefen.djdangdut.soundboard.action.URL".equals(action)) {
                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter counterparts and are
                // recognised only here.
                playUrl(intent);
            }
            else if ("com.norbefen.djdangdut.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.norbefen.djdangdut.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Once the player is prepared, the state becomes Playing and the notification shows the
     * now-playing text with the playing label in parentheses. Only after that is the player
     * started.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void onPlaybackError(String error) {
    }

    @Override
    protected final void onPlaybackProgress(String channel, long duration) {
    }
}
