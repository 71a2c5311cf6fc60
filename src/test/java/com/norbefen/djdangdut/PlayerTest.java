/*
 * Drives the audio services through start intents under Robolectric and checks the local
 * broadcasts they send. Before each test, listen registers two receivers. One collects state,
 * error, track and ringtone broadcasts into got; the other is InterstitialHelperBase's receiver,
 * which gets only state changes. Helpers build a three-tone asset playlist, send an action with a
 * track index and then idle, and move the main looper's clock forward to play through tracks.
 * states reads the STATE extras from got in the order they arrived, so tests compare whole state
 * sequences.
 */
package com.norbefen.djdangdut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player services driven by intents: AudioService, SoundboardService, SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * EXTRA and RING are built on top of the package prefix A.
     */
    static final String A = "com.norbefen.djdangdut.", EXTRA = A + "extra.", RING = A + "SetRingtoneService.";
    static final String FOLDER = "Audio315402/playlist_795908_547916_315402";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(ctx);
    private final List<Intent> got = new ArrayList<>();
    /**
     * The real ad-side receiver, registered so that state changes update
     * InterstitialHelperBase.currentItem during the tests.
     */
    private final BroadcastReceiver ads = new InterstitialHelperBase.AudioServiceReceiver();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(A + "broadcast.STATE_CHANGED");
        // The ads receiver gets a copy made before the other actions are added, so it hears only
        // STATE_CHANGED; the collecting receiver gets the wider filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(ads, new IntentFilter(filter));
        for (String action : new String[] {"broadcast.ERROR", "broadcast.TRACK_CHANGED", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(A + action);
        }
        broadcasts.registerReceiver(receiver, filter);
    }

    @After
    public void unlisten() {
        broadcasts.unregisterReceiver(receiver);
        broadcasts.unregisterReceiver(ads);
    }

    /**
     * Expands the Audio315402 resource arrays into a full playlist, then keeps only its first
     * three items, the bundled tones, under the same id.
     */
    static Playlist tones(Context ctx) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.path = FOLDER;
        expander.playlistId = A + "Audio315402";
        Playlist all = expander.fromResources(ctx, R.array.Audio315402_track_files, R.array.Audio315402_track_titles,
                R.array.Audio315402_track_descriptions, R.array.Audio315402_track_types).build();
        return new Playlist(all.id, FOLDER, FOLDER, all.snapshot().subList(0, 3));  // the asset tones
    }

    private <T extends AudioService> T player(Class<T> type, Playlist playlist) {
        T service = AppHost.service(type);
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * Sends the action with a track index (-1 where the action takes none), then idles so the
     * service has handled it before the test checks.
     */
    private void send(AudioService service, String action, int index) {
        ctx.startService(new Intent(action, null, ctx, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", index));
        AppHost.idle();
    }

    /**
     * Moves the main looper's clock on by millis so playback progress and completion callbacks
     * fire, then runs whatever else is queued.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.hasExtra(EXTRA + "STATE")) states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    @Test
    public void playsPausesResumesAndMovesThroughThePlaylist() {
        AudioService service = player(AudioService.class, tones(ctx));
        // Marks the ads helper as waiting, so a following Pause state sets currentItem.
        InterstitialHelperBase.awaitingItem = true;
        send(service, service.getPlayAction(), 1);
        assertEquals("Tone C", service.getNowPlayingText());
        // Each tone lasts 3000 ms.
        assertEquals(3000, service.getDuration());
        // The foreground notification opens the Audio315402 screen with fromNotification set.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        assertEquals(A + "Audio315402", screen.getComponent().getClassName());
        play(1000);
        send(service, service.getPauseAction(), -1);
        assertEquals("Tone C", InterstitialHelperBase.currentItem.title);
        send(service, service.getPlayAction(), 1);
        // Play after Pause resumes at the 1000 ms reached before pausing, rather than starting
        // over.
        assertEquals(1000, service.getPosition());
        send(service, service.getNextAction(), -1);
        assertEquals("Tone E", service.getCurrentItem().title);
        send(service, service.getPauseAction(), -1);
        assertEquals("only the awaited pause is kept", "Tone C", InterstitialHelperBase.currentItem.title);
        send(service, service.getPreviousAction(), -1);
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(service, service.getStopAction(), -1);
        // Next and Previous each report Preparing then Playing, and Stop ends the sequence.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Paused",
                "Preparing", "Playing", "Stopped"), states());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist playlist = tones(ctx);
        AudioService service = player(AudioService.class, playlist);
        send(service, service.getPlayAction(), 1);
        // 3100 ms passes the 3000 ms end of Tone C, so the service moves on to Tone E; another
        // 3000 ms ends the last tone, and in the default mode the service stops.
        play(3100);
        assertEquals("Tone E", service.getCurrentItem().title);
        play(3000);
        assertTrue("the list ends without repeat", service.isStopped());
        // ONE_TRACK replays index 2 when it ends instead of stopping; ALL_TRACKS then wraps from
        // the last tone to the first.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 2);
        play(3100);
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3000);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void missingAssetReportsTheError() {
        AudioItem missing = new AudioItem("missing.wav", AudioItem.TrackType.ASSET, "Gone", "");
        AudioService service = player(AudioService.class, new Playlist(A + "Audio315402", FOLDER, FOLDER, List.of(missing)));
        send(service, service.getPlayAction(), 0);
        // The error is the last broadcast sent, after any state changes.
        Intent error = got.get(got.size() - 1);
        assertEquals(A + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Gone", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlaysRestartsAndStopsASound() {
        SoundboardService board = player(SoundboardService.class, tones(ctx));
        send(board, A + "soundboard.action.PLAY", 0);
        play(1000);
        send(board, A + "soundboard.action.PLAY", 0);
        // After 1000 ms, a second PLAY of the same sound puts the position back to 0.
        assertEquals("playing again restarts", 0, board.getPosition());
        send(board, A + "soundboard.action.STOP", 0);
        assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
    }

    /**
     * Starts SetRingtoneService for the item as a notification sound, then waits up to 5000 ms for
     * one new broadcast.
     */
    private void setRingtone(AudioItem item) {
        ctx.startService(new Intent(ctx, SetRingtoneService.class).putExtra(RING + "AUDIO_ITEM", item)
                .putExtra(RING + "AUDIO_FOLDER", FOLDER).putExtra(RING + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        int before = got.size();
        assertTrue(AppHost.idleUntil(() -> got.size() > before, 5000));
    }

    @Test
    public void setsTheNotificationSoundOrReportsAnError() throws Exception {
        // The shadow resolver gives its first inserted row id 1, and writes to that URI go into
        // copy, so the stored bytes can be compared with the asset.
        Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(ctx.getContentResolver()).registerOutputStream(uri, copy);
        setRingtone(tones(ctx).getItem(0));
        assertEquals(RING + "RINGTONE_SET", got.get(0).getAction());
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));
        // The copied bytes must match tone_a.wav, the first tone's asset.
        assertArrayEquals(ctx.getAssets().open(FOLDER + "/tone_a.wav").readAllBytes(), copy.toByteArray());
        setRingtone(new AudioItem("missing.wav", AudioItem.TrackType.ASSET, "Gone", ""));
        assertEquals(RING + "ERROR", got.get(1).getAction());
        // The failed missing.wav attempt adds no insert, so only the first one is recorded.
        assertEquals(1, shadowOf(ctx.getContentResolver()).getInsertStatements().size());
    }
}
