package com.norbefen.djdangdut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist: assets (opened in the playlist's folder), remote files and live
 * streams. Activities hand it their playlist (setPlaylist) and drive it with intents (PLAY with
 * extra.TRACK_INDEX, and the get*Action() actions); it reports through local broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and shows a
 * notification while it plays. All members run on the main thread, except the static callbacks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { NoFocus, Focused }

    private static final String ACTION = "com.norbefen.djdangdut.audio.action.";
    private static final String EXTRA = "com.norbefen.djdangdut.extra.";
    private static final String BROADCAST = "com.norbefen.djdangdut.broadcast.";
    private static final String CHANNEL = "audio";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MS = 1000;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The running service, for the playlist managers' callbacks. */
    private static AudioService instance;

    PlaybackState state = PlaybackState.Stopped;
    FocusState audioFocus = FocusState.NoFocus;
    MediaPlayerWrapper mediaPlayer;
    AudioFocusHelper focusHelper;

    /** The track that a PLAY waiting for its playlist to be reloaded starts (see setAutoStart). */
    public int startIndex;

    private Playlist playlist;
    private boolean autoStart;
    private String awaitedPlaylistId;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    private AudioFocusRequest audioFocusRequest;
    private LocalBroadcastManager broadcaster;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                onPlaybackProgress(nowPlayingText, getDuration());
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "SKIP";
    }

    public String getPreviousAction() {
        return ACTION + "REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over a playlist; it starts nothing; the next PLAY plays from it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * A PLAY that names a playlist the service does not hold (the service was restarted) reloads
     * it through the intent's extra.PLAYLIST_LOAD_INTENT and starts track startIndex when the
     * manager has loaded it, unless auto-start is turned off meanwhile.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Called by a playlist manager (on its worker thread) when it has loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoStart && loaded != null
                        && loaded.id.equals(service.awaitedPlaylistId)) {
                    service.autoStart = false;
                    service.setPlaylist(loaded);
                    service.playIndex(loaded.isValidIndex(service.startIndex) ? service.startIndex
                            : Math.max(loaded.getCurrentIndex(), 0));
                }
            }
        });
    }

    /**
     * Called by a playlist manager (on its worker thread) with a playlist it has just expanded into
     * a new one. A stopped service lets go of that old copy, so the activity hands it the new one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist == expanded && service.isStopped()) {
                    service.playlist = null;
                }
            }
        });
    }

    public PlaybackState getState() {
        return state;
    }

    /** The title of the loaded track; "" when there is none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track last loaded, null when none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in the loaded track in ms, -1 when unknown. */
    public int getPosition() {
        return isPlaying() || isPaused() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The length of the loaded track in ms, -1 when unknown (or a live stream). */
    public int getDuration() {
        return (isPlaying() || isPaused())
                && mediaPlayer.isSupported(MediaPlayerWrapper.Operation.SEEK_TO)
                ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if ((isPlaying() || isPaused())
                && mediaPlayer.isSupported(MediaPlayerWrapper.Operation.SEEK_TO)) {
            mediaPlayer.seekTo(position);
            broadcastPosition(position);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when the loaded track comes over the network. */
    public boolean isStreaming() {
        return hasTrack() && AudioItem.isWebLink(currentItem.uri);
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Sets the repeat mode of the playlist being played, whichever it is. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays extra.TRACK_INDEX of the playlist (its current track when the index is missing or out
     * of range). The loaded track is resumed when paused and left playing when playing.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
            awaitedPlaylistId = id;
            startIndex = index;
            autoStart = true;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            setNowPlayingText((title != null) ? title : "");
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                onError(title);
            }
            return;
        }
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (hasTrack() && playlist != null && playlist.isCurrentIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (isPaused()) {
                resume();
            }
            return;
        }
        playIndex(index);
    }

    /** Plays the intent's data URI (extra.TITLE is its title), outside any playlist. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String title = intent.getStringExtra(EXTRA + "TITLE");
            startTrack(new AudioItem(uri.toString(), AudioItem.TrackType.of(null, uri.toString()),
                    (title != null) ? title : uri.getLastPathSegment(), ""));
        }
    }

    /** PAUSE: pauses a playing track; with toggle, resumes a paused one. */
    void pause(boolean toggle) {
        if (isPlaying()) {
            mediaPlayer.pause();
            mainHandler.removeCallbacks(positionTicker);
            stopForeground(false);
            setState(PlaybackState.Paused);
            broadcastPosition(getPosition());
            onServicePause();
        } else if (toggle && isPaused()) {
            resume();
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        mainHandler.removeCallbacks(positionTicker);
        releasePlayer();
        abandonFocus();
        stopForeground(true);
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            onServiceStop();
        }
        setNowPlayingText("");
    }

    /** Next track; at the end of the list only ALL_TRACKS goes round. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL) != -1) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    /** Previous track; at the top of the list only ALL_TRACKS goes round. */
    void rewind() {
        if (playlist != null && playlist.previous() != -1) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    /** A track ended: ONE_TRACK plays it again, else the next one plays (SHUFFLE reshuffles each round). */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist == null || !AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            playIndex(playlist.getCurrentIndex());
        } else {
            if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS
                    && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && playlist.getCurrentIndex() == playlist.size() - 1) {
                playlist.shuffle();
            }
            if (playlist.advance(Playlist.AdvanceMode.MANUAL) == -1) {
                stop();
            } else {
                playIndex(playlist.getCurrentIndex());
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        onError(currentItem.title);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    void startPlayer() {
        if (mediaPlayer != null) {
            requestFocus();
            mediaPlayer.start();
            mainHandler.post(positionTicker);
            onServiceStart();
        }
    }

    private void resume() {
        onPrepared(mediaPlayer);
    }

    private void playIndex(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            onError(null);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        mainHandler.removeCallbacks(positionTicker);
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        mediaPlayer = new MediaPlayerWrapper(item.type.isLiveStream());
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : "";
                AssetFileDescriptor fd = getAssets().openFd(
                        folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(item.title);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            onServiceRelease();
        }
    }

    /** Stops and broadcasts ERROR with the message that the track cannot be played. */
    private void onError(String title) {
        String message = getString(R.string.audio_unable_to_play, (title != null) ? title : "");
        onPlaybackError(message);
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    void setState(PlaybackState state) {
        this.state = state;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Shows the text in the foreground notification; a tap brings back the playlist's screen. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null) {
            Intent screen = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(getFocusGain())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestFocus() {
        if (audioFocus != FocusState.Focused && focusHelper != null
                && (Build.VERSION.SDK_INT >= 26 ? focusHelper.requestFocus(buildFocusRequest())
                        : focusHelper.requestFocus(getStreamType()))) {
            audioFocus = FocusState.Focused;
        }
    }

    void abandonFocus() {
        if (audioFocus == FocusState.Focused && focusHelper != null
                && (Build.VERSION.SDK_INT >= 26 ? focusHelper.abandonFocus(buildFocusRequest())
                        : focusHelper.abandonFocus())) {
            audioFocus = FocusState.NoFocus;
        }
    }

    /** Hooks for subclasses: playback started, paused, stopped, the player released. */
    protected void onServiceStart() {
    }

    protected void onServicePause() {
    }

    protected void onServiceStop() {
    }

    protected void onServiceRelease() {
    }

    protected void onPlaybackError(String error) {
    }

    /** Called each second while playing, with the now-playing text and the track's length. */
    protected void onPlaybackProgress(String channel, long duration) {
    }
}
