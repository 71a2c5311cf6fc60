/*
 * Robolectric tests for the Audio347126 and Audio347127 playlist screens. runsItsJobs walks one
 * screen through playback, seeking, track info, sharing, setting an alarm sound, shuffle and
 * repeat, and reopening, in that order, because later checks read the service state the earlier
 * steps leave. Two more tests load a one-entry playlist that points at a local HttpServer: one
 * counts status requests to a server that drops its connections, and the other downloads a file
 * into the AudioCacheService and deletes it. The local shown helper waits for the track-info
 * dialog by looking for its title view rather than a screen flag.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.choose;
import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.load;
import static com.norbefen.djdangdut.Screens.menu;
import static com.norbefen.djdangdut.Screens.row;
import static com.norbefen.djdangdut.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The playlist screens Audio347126 and Audio347127, each opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio347126And347127Test {
    /**
     * Screen last opened; runsItsJobs replaces it when it opens the same type a second time.
     */
    private Activity screen;

    /** The visible text of a view of the track-info dialog once its fetch is over, or null. */
    private static String shown(int id) {
        // Waits until the latest dialog has a title view. The boolean result is ignored, so a
        // dialog that never appears fails on the next line instead.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000);
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A view that is not VISIBLE reads as null, so hidden fields and empty ones can be told
        // apart from shown text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Every job of a playlist screen, from the launcher: its tracks are named first, second. */
    private void runsItsJobs(Class<? extends Activity> type, String first, String second, String firstDescription) {
        // External storage is reported as mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Screens.open(type);
        assertEquals(first, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        // Playback starts from row 1, so second is the current track and first is the one before
        // it; prev and next move between the two.
        click(row(screen, 1));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(second, text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.prev);
        assertEquals(first, text(screen, R.id.track_title));
        click(screen, R.id.next);
        assertEquals(second, service.getCurrentItem().title);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag to 2000; after idling, the service position and
        // the clock, 0:02, must both follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        // Row 0's info comes from the playlist: its title and description, and no artist.
        choose(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(first, shown(R.id.title_text));
        assertEquals(firstDescription, shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
        ShadowDialog.getLatestDialog().cancel();

        menu(screen, R.id.share);
        // Share from the menu names the playing track, second, not row 0.
        assertEquals("Listening to " + second, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Both the settings op and the storage permission are granted first, so the alarm choice
        // on row 0 starts the ringtone service at once with that row's item.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(first, ((AudioItem) set.getParcelableExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM")).title);

        // Turning shuffle on does not change the repeat mode: one click from the starting mode
        // still gives ONE_TRACK.
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Playback resumes before the reopening, so the new screen must show the same track
        // playing and offer pause; stop then comes from its menu.
        click(screen, R.id.play);
        screen = Screens.open(type);
        assertTrue(service.isPlaying());
        assertEquals(second, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void audio347126RunsItsJobs() {
        runsItsJobs(Audio347126.class, "Tone D", "Tone G", "A sine tone of 587 Hz");
    }

    @Test
    public void audio347127RunsItsJobs() {
        runsItsJobs(Audio347127.class, "Tone F", "Tone B", "A sine tone of 698 Hz");
    }

    /** Audio347126 asks a stream's server for its status once, whatever made the first try fail. */
    @Test
    public void audio347126AsksNoMoreAfterAFailedStatusFetch() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // Counts each request; the close comes before any response is sent.
            exchange.close();  // no answer at all, as from a server that went away
        });
        server.start();
        try {
            screen = Screens.open(Audio347126.class);
            // Swaps in a single stream entry at this server's /live path, through this screen's
            // setLoadedPlaylist.
            load(screen, Audio347126_PlaylistManager::setLoadedPlaylist, "http://127.0.0.1:" + server.getAddress().getPort() + "/live", "stream");
            int first = 0;
            for (int i = 0; i < 2; i++) {
                choose(screen, 0, R.string.audio_context_menu_track_info);
                assertEquals("Live", shown(R.id.title_text));
                assertNull(shown(R.id.shoutcast_text));
                ShadowDialog.getLatestDialog().cancel();
                AppHost.idle();
                // Only the count after the first dialog is kept; the second pass must not raise
                // it.
                first = (i == 0) ? asked.get() : first;
            }
            assertTrue(first > 0);
            assertEquals(first, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** Audio347127's "delete download" deletes the cached file through the cache service. */
    @Test
    public void audio347127DeletesADownloadFromTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Sends 4000 zero bytes as audio/mpeg, so the cache has a complete body of known
            // length to store.
            exchange.sendResponseHeaders(200, 4000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4000]);
            }
        });
        server.start();
        try {
            screen = Screens.open(Audio347127.class);
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            // Loads the URL as the only entry, with type url.
            load(screen, Audio347127_PlaylistManager::setSharedPlaylist, uri, "url");
            // The screen binds the cache through its own connection, which nothing in it starts.
            Field connection = Audio347127.class.getDeclaredField("cacheConnection");
            connection.setAccessible(true);
            // The private connection is read by reflection and bound by hand; BIND_AUTO_CREATE
            // creates the cache service if it is not already running.
            screen.bindService(new Intent(screen, AudioCacheService.class), (ServiceConnection) connection.get(screen), Context.BIND_AUTO_CREATE);
            AppHost.idle();
            AudioCacheService cache = AppHost.service(AudioCacheService.class);
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            // The two requests differ only in their group id, 12 here and 19 below; the titles are
            // just labels.
            screen.onContextItemSelected(menu.add(12, 0, 0, "download"));
            // Pumps the looper until the cache reports the URI as cached, within the 5000 limit.
            assertTrue(AppHost.idleUntil(() -> cache.isCached(uri), 5000));
            // The file's path comes from the cache item's fileName, and the file must exist on
            // disk before deletion is asked.
            File file = new File(cache.getCachePath(cache.getCacheItem(uri).fileName));
            assertTrue(file.exists());

            screen.onContextItemSelected(menu.add(19, 0, 0, "delete download"));
            // Deletion must clear both the cache entry and the file on disk.
            assertTrue(AppHost.idleUntil(() -> !cache.isCached(uri), 5000));
            assertFalse(file.exists());
        } finally {
            server.stop(0);
        }
    }
}
