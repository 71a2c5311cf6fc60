/*
 * Robolectric tests for the Audio315402 playlist screen. Each test opens the screen through
 * Screens.open, drives its rows, buttons, menus and dialogs, and checks what the AudioService,
 * toasts, started intents and dialog views report. A local StreamServer starts before each test
 * and stops after it. Every screen a test opens is recorded in opened, so the teardown can stop
 * each one. Track-info checks wait on the screen's showingTrackInfo flag before reading the latest
 * dialog, and the stream tests swap in a one-entry stream playlist through Screens.load and the
 * screen's playlist manager.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.choose;
import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.load;
import static com.norbefen.djdangdut.Screens.menu;
import static com.norbefen.djdangdut.Screens.row;
import static com.norbefen.djdangdut.Screens.shown;
import static com.norbefen.djdangdut.Screens.tag;
import static com.norbefen.djdangdut.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio315402Test {
    /**
     * Asset folder of this screen's playlist; tag uses it to attach title and artist metadata to
     * tone_c.wav, so the track-info dialog can be seen reading a file's own tags.
     */
    private static final String FOLDER = "Audio315402/playlist_795908_547916_315402/";
    /**
     * Screen under test; infoDialog reads its showingTrackInfo flag, so a test must assign it
     * before asking for a dialog.
     */
    private Audio315402 screen;
    /**
     * Started in serve and stopped in leave; tests that need their own HttpServer declare a local
     * of the same name instead.
     */
    private StreamServer server;
    /**
     * Every screen handed to opened, in the order opened; leave stops each one so its receivers
     * stop hearing the shared player.
     */
    private final List<Activity> opened = new ArrayList<>();

    /** The screen expands its playlist from the stand-in server that its arrays name. */
    @Before
    public void serve() throws Exception {
        // Runs before every test and pairs with stopServer in leave, so each test gets a fresh
        // server.
        server = Audio315402OnlineTest.startServer();
    }

    /** Opens the screen from the launcher, as its user does. */
    private Audio315402 open() {
        // Goes through opened so this screen is also stopped after the test.
        return opened(Screens.open(Audio315402.class));
    }

    /**
     * Records an activity built some other way, such as one reopened from a notification intent or
     * rebuilt from saved state, so teardown stops it too; returns it unchanged so calls can be
     * chained.
     */
    private Audio315402 opened(Audio315402 activity) {
        opened.add(activity);
        return activity;
    }

    /** The screens are left (stopped), so no receiver of theirs hears a later test's player. */
    @After
    public void leave() throws Exception {
        // Each recorded screen gets onStop through the instrumentation before the server is shut
        // down.
        for (Activity activity : opened) InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        Audio315402OnlineTest.stopServer(server);
    }

    /** The track-info dialog once its fetch is over, or null. */
    private Dialog infoDialog() {
        // Pumps the main looper until the flag turns true or the 5000 limit runs out; the result
        // is ignored, so a fetch that never ends shows up as a null return below rather than a
        // failure here.
        AppHost.idleUntil(() -> screen.showingTrackInfo, 5000);
        // The latest dialog is returned only once the flag is set, so a caller never gets an older
        // dialog left from an earlier step.
        return screen.showingTrackInfo ? ShadowDialog.getLatestDialog() : null;
    }

    private static void close(Dialog dialog) {
        // Cancelling, then idling, lets any work posted by the cancel run before the next
        // track-info request opens another dialog.
        dialog.cancel();
        AppHost.idle();
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        screen = open();
        assertEquals("Tone A", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        // Row 0 starts playback; the tone lasts three seconds, so the total reads 0:03, and the
        // row's icon turns visible to mark it as playing.
        click(row(screen, 0));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_icon).getVisibility());

        // Pausing swaps the play button back in. Next from Tone A lands on Tone C, the track of
        // row 1, and prev returns to Tone A.
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals("Tone C", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with progress 2000 and fromUser true, as a drag would;
        // after idling, the service reports 2000 and the clock shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        // Stop is reached through the options menu, not a button of the bar.
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationBringsBackTheScreenWithItsTrackPlaying() {
        screen = open();
        click(row(screen, 1));
        AudioService service = AppHost.service(AudioService.class);
        // The foreground notification's content intent is unwrapped to the Intent it was saved
        // with, and that Intent opens a new screen. The new screen must show the track still
        // playing (row 1, Tone C) and offer pause.
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        screen = opened((Audio315402) AppHost.open(back));
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChoicesShowAndAreKept() {
        screen = open();
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // From the starting mode, the first click gives repeat-one with its icon, and the second
        // gives repeat-all with its icon.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Turning shuffle on leaves the repeat mode at ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.service(AudioService.class).getRepeatMode());
        // Repeat is turned off through the options menu. A freshly opened screen then has to show
        // both kept choices: shuffle on and repeat off.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);

        screen = open();
        MenuBuilder menu = new MenuBuilder(screen);
        // Both create and prepare are called, as Android does before showing the menu, so the
        // check marks match what a user would see.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
        // From the kept off mode, one click again gives repeat-one, so the cycle restarts from the
        // stored choice.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsATrackHas() throws Exception {
        screen = open();
        choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        // Row 0's file has no tags here, so the dialog shows the playlist's own title and
        // description, and nothing for the artist.
        assertEquals("Tone A", shown(dialog, R.id.title_text));
        assertEquals("A sine tone of 440 Hz", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));

        screen = open();  // a new screen: Robolectric prepares a managed dialog only when it creates it
        // Tags are set before the request, so row 1's dialog shows the file's title in place of
        // the playlist's Tone C. The album was never tagged and stays empty.
        tag(FOLDER + "tone_c.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "C Major");
        tag(FOLDER + "tone_c.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rita");
        choose(screen, 1, R.string.audio_context_menu_track_info);
        dialog = infoDialog();
        assertEquals("C Major", shown(dialog, R.id.title_text));
        assertEquals("Rita", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
    }

    @Test
    public void aStreamServerWithoutStatusPageIsNotAskedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        // Counts each request and answers 404 with no body (-1 length).
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            screen = open();
            // Replaces the playlist with a single stream entry at this server's /live path.
            load(screen, Audio315402_PlaylistManager::setCurrentPlaylist, "http://127.0.0.1:" + server.getAddress().getPort() + "/live", "stream");
            // Two info requests for the same stream: after the first 404 the screen must not ask
            // again, so the count ends at one and no status text is shown either time.
            for (int i = 0; i < 2; i++) {
                choose(screen, 0, R.string.audio_context_menu_track_info);
                Dialog dialog = infoDialog();
                assertEquals("Live", shown(dialog, R.id.title_text));
                assertNull(shown(dialog, R.id.shoutcast_text));
                close(dialog);
            }
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheAppName() {
        screen = open();
        // With nothing chosen, the share item sends a fixed text that names the app.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to DJ Dangdut", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from a row's context menu names that row's track instead.
        choose(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The user's choice on the app's "modify system settings" page. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this process's uid and the screen's package, which is
        // where Android keeps the state of that settings page.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void aSoundIsSetOnlyWithBothPermissionsAndNeverFromALiveStream() {
        // External storage is reported as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = open();
        // With the settings op errored, choosing a ringtone shows a dialog; its positive button
        // (button1) opens the manage-write-settings page instead of setting anything.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, the result from that page makes the screen ask for the storage
        // permission with request code 1, and no service starts yet.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A denial delivered for that request code must still start no service.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // With the permission already granted, the alarm-sound choice on row 2 starts the ringtone
        // service at once, carrying the alarm type and that row's item, Tone E.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        choose(screen, 2, R.string.audio_context_menu_alarm_sound);
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone E", ((AudioItem) set.getParcelableExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM")).title);

        // With a stream entry loaded, asking for a notification sound must end in the live-stream
        // toast, with the notification-sound label filled into its text.
        load(screen, Audio315402_PlaylistManager::setCurrentPlaylist, "http://127.0.0.1:1/live", "stream");
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /** Rebuilt, as after a rotation, while a tone's info is fetched and its list is still expanding. */
    @Test
    public void aScreenRebuiltBeforeItsListIsBackShowsThePendingTrackInfo() {
        screen = open();
        // The info request is made and the state saved while its fetch may still be pending.
        choose(screen, 0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        // Writing EXPANDING into the manager's preferences makes the rebuilt screen find its list
        // not yet back.
        screen.getSharedPreferences("com.norbefen.djdangdut.Audio315402.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // setup(state) runs create, start and resume with the saved bundle, as after a rotation.
        screen = opened(Robolectric.buildActivity(Audio315402.class).setup(state).get());
        // Android restores the progress dialog that was showing: it creates and prepares it again.
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        // The pending request must survive the rebuild and end in a dialog titled with row 0's
        // track.
        assertEquals("Tone A", shown(infoDialog(), R.id.title_text));
    }
}
