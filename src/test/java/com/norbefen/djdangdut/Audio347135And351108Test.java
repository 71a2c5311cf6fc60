/*
 * Runs a shared play, pause, skip, resume and return sequence on the Audio347135 and Audio351108
 * screens, then two checks specific to each screen. For Audio347135, the share text is built from
 * fields set directly on the adapter's first item. For Audio351108, a local HTTP server closes
 * every exchange unanswered, and over two track info rounds it must be reached only during the
 * first.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.choose;
import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.load;
import static com.norbefen.djdangdut.Screens.menu;
import static com.norbefen.djdangdut.Screens.row;
import static com.norbefen.djdangdut.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio347135And351108Test {
    private Activity screen;

    /** Plays the first row, pauses, skips, goes back, stops, and finds it playing when opened again. */
    private void playsFromTheList(Class<? extends Activity> screenClass, String first, String second) {
        screen = Screens.open(screenClass);
        click(row(screen, 0));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(first, text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals(second, text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(first, service.getCurrentItem().title);
        // After going back, play resumes the first track, so the reopened screen must show that
        // track with the pause button.
        click(screen, R.id.play);
        assertTrue(service.isPlaying());

        screen = Screens.open(screenClass);
        assertEquals(first, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void audio347135PlaysFromTheList() {
        playsFromTheList(Audio347135.class, "Tone D", "Tone F");
    }

    @Test
    public void audio351108PlaysFromTheList() {
        playsFromTheList(Audio351108.class, "Tone G", "Tone B");
    }

    @Test
    public void audio347135SharesTheArtistBeforeTheAlbum() {
        screen = Screens.open(Audio347135.class);
        // The first adapter item is changed in place, so the share text can only come from this
        // object's fields.
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.album = "Best";
        item.artist = "Rita";
        item.year = "1990";
        choose(screen, 0, R.string.audio_context_menu_share);
        // The expected form is the title, then artist, album and year in parentheses, in that
        // order.
        assertEquals("Listening to Tone D (Rita, Best, 1990)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audio351108AsksAStreamThatGaveNoStatusOnlyOnce() throws Exception {
        // The server drops each connection unanswered: a failure that may pass, which
        // Audio351108 still remembers.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        // Counts each request and closes the exchange without sending response headers.
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.close();
        });
        server.start();
        try {
            Audio351108 audio = Screens.open(Audio351108.class);
            load(audio, Audio351108_PlaylistManager::setCurrentPlaylist, "http://127.0.0.1:" + server.getAddress().getPort() + "/live", "stream");
            // Holds the count after the first round, and stays 0 until then.
            int before = 0;
            for (int i = 0; i < 2; i++) {
                choose(audio, 0, R.string.audio_context_menu_track_info);
                AppHost.idleUntil(() -> audio.showingTrackInfo, 5000);
                TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
                assertEquals("Live", title.getText().toString());
                // Each dialog is cancelled and the looper idled before the next round opens a new
                // one.
                ShadowDialog.getLatestDialog().cancel();
                AppHost.idle();
                if (i == 0) {
                    before = asked.get();
                    assertTrue(before > 0);
                }
            }
            // The second round must add no request to those the first round made.
            assertEquals(before, asked.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
