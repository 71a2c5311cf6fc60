package com.norbefen.djdangdut;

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
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio315402Test {
    private static final String FOLDER = "Audio315402/playlist_795908_547916_315402/";
    private Audio315402 screen;
    private StreamServer server;
    private final List<Activity> opened = new ArrayList<>();

    /** The screen expands its playlist from the stand-in server that its arrays name. */
    @Before
    public void serve() throws Exception {
        server = Audio315402OnlineTest.startServer();
    }

    /** Opens the screen from the launcher, as its user does. */
    private Audio315402 open() {
        Activity000 launcher = (Activity000) AppHost.launch();
        int i = Arrays.asList(Activity000.SCREENS).indexOf(Audio315402.class);
        launcher.list.performItemClick(null, i, i);
        return opened((Audio315402) AppHost.openStarted());
    }

    private Audio315402 opened(Audio315402 activity) {
        opened.add(activity);
        return activity;
    }

    /** The screens are left (stopped), so no receiver of theirs hears a later test's player. */
    @After
    public void leave() throws Exception {
        for (Activity activity : opened) InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        Audio315402OnlineTest.stopServer(server);
    }

    private View row(int i) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Opens a row's context menu, as a long press does, and chooses the entry with that title. */
    private void choose(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(screen.getString(title))) screen.onContextItemSelected(item);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    /** The track-info dialog once its fetch is over, or null. */
    private Dialog infoDialog() {
        AppHost.idleUntil(() -> screen.showingTrackInfo, 5000);
        return screen.showingTrackInfo ? ShadowDialog.getLatestDialog() : null;
    }

    private static void close(Dialog dialog) {
        dialog.cancel();
        AppHost.idle();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Hands the screen a playlist of one track, as its playlist manager does after loading. */
    private void load(String uri, String type) {
        Audio315402_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio315402.class.getName(), "")
                .expand(new String[] {uri}, new String[] {"Live"}, new String[] {""}, new String[] {type}).build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        AppHost.idle();
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        screen = open();
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        row(0).performClick();
        AppHost.idle();
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_icon).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationBringsBackTheScreenWithItsTrackPlaying() {
        screen = open();
        row(1).performClick();
        AppHost.idle();
        AudioService service = AppHost.service(AudioService.class);
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        screen = opened((Audio315402) AppHost.open(back));
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChoicesShowAndAreKept() {
        screen = open();
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.service(AudioService.class).getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);

        screen = open();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsATrackHas() throws Exception {
        screen = open();
        choose(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Tone A", shown(dialog, R.id.title_text));
        assertEquals("A sine tone of 440 Hz", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));

        screen = open();  // a new screen: Robolectric prepares a managed dialog only when it creates it
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "tone_c.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "C Major");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rita");
        choose(1, R.string.audio_context_menu_track_info);
        dialog = infoDialog();
        assertEquals("C Major", shown(dialog, R.id.title_text));
        assertEquals("Rita", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
    }

    @Test
    public void aStreamServerWithoutStatusPageIsNotAskedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            screen = open();
            load("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "stream");
            for (int i = 0; i < 2; i++) {
                choose(0, R.string.audio_context_menu_track_info);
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
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to DJ Dangdut", sent.getStringExtra(Intent.EXTRA_TEXT));
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The user's choice on the app's "modify system settings" page. */
    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void aSoundIsSetOnlyWithBothPermissionsAndNeverFromALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        choose(2, R.string.audio_context_menu_alarm_sound);
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone E", ((AudioItem) set.getParcelableExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM")).title);

        load("http://127.0.0.1:1/live", "stream");
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
