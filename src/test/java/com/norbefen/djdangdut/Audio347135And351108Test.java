package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio347135And351108Test {
    private Activity screen;

    /** Opens the screen from the launcher, as its user does. */
    private Activity open(Class<?> screenClass) {
        Activity000 launcher = (Activity000) AppHost.launch();
        int i = Arrays.asList(Activity000.SCREENS).indexOf(screenClass);
        launcher.list.performItemClick(null, i, i);
        return screen = AppHost.openStarted();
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

    /** Plays the first row, pauses, skips, goes back, stops, and finds it playing when opened again. */
    private void playsFromTheList(Class<?> screenClass, String first, String second) {
        open(screenClass);
        row(0).performClick();
        AppHost.idle();
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(first, text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(second, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(first, service.getCurrentItem().title);
        click(R.id.play);
        assertTrue(service.isPlaying());

        open(screenClass);
        assertEquals(first, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.idle();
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
        open(Audio347135.class);
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.album = "Best";
        item.artist = "Rita";
        item.year = "1990";
        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone D (Rita, Best, 1990)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audio351108AsksAStreamThatGaveNoStatusOnlyOnce() throws Exception {
        // The server drops each connection unanswered: a failure that may pass, which
        // Audio351108 still remembers.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.close();
        });
        server.start();
        try {
            Audio351108 audio = (Audio351108) open(Audio351108.class);
            Audio351108_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio351108.class.getName(), "")
                    .expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                            new String[] {"Live"}, new String[] {""}, new String[] {"stream"}).build());
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                    "com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            AppHost.idle();
            int before = 0;
            for (int i = 0; i < 2; i++) {
                choose(0, R.string.audio_context_menu_track_info);
                AppHost.idleUntil(() -> audio.showingTrackInfo, 5000);
                TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
                assertEquals("Live", title.getText().toString());
                ShadowDialog.getLatestDialog().cancel();
                AppHost.idle();
                if (i == 0) {
                    before = asked.get();
                    assertTrue(before > 0);
                }
            }
            assertEquals(before, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
