package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio343565And343570Test {
    private Activity screen;

    /** Opens the screen from the launcher, as its user does. */
    private Activity open(Class<?> type) {
        Activity000 launcher = (Activity000) AppHost.launch();
        int i = Arrays.asList(Activity000.SCREENS).indexOf(type);
        launcher.list.performItemClick(null, i, i);
        return screen = AppHost.openStarted();
    }

    private View row(int i) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    /** Long-presses the row and chooses its "track info" entry; gives the dialog once its fetch is over. */
    private Dialog trackInfo(int row, java.util.function.BooleanSupplier showing) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) screen.onContextItemSelected(item);
        }
        AppHost.idleUntil(showing, 5000);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void playPauseNext(Class<?> type, String first, String second) {
        open(type);
        assertEquals(first, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        click(row(0));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(first, text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.next));
        assertEquals(second, text(R.id.track_title));
        assertEquals(second, service.getCurrentItem().title);
    }

    @Test
    public void favoritesPlayPauseAndSkip() {
        playPauseNext(Audio343565.class, "Tone G", "Tone B");
    }

    @Test
    public void partyPlaysPausesAndSkips() {
        playPauseNext(Audio343570.class, "Tone D", "Tone F");
    }

    /** Audio343565 shows a file's own title and description as track info, never the file's tags. */
    @Test
    public void favoritesTrackInfoIgnoresTheFilesTags() throws Exception {
        Audio343565 favorites = (Audio343565) open(Audio343565.class);
        String asset = "Audio343565/playlist_795908_547916_343565/tone_b.wav";
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "B Minor");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rita");
        Dialog dialog = trackInfo(1, () -> favorites.showingTrackInfo);
        assertEquals("Tone B", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("A sine tone of 494 Hz", shown(dialog, R.id.description_text));
    }

    /** Audio343570 asks a stream's server for its status once: after any failure, even a dropped connection, never again. */
    @Test
    public void partyDoesNotAskAFailedStreamServerAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.close();  // no answer: the connection drops
        });
        server.start();
        try {
            Audio343570 party = (Audio343570) open(Audio343570.class);
            Audio343570_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio343570.class.getName(), "").expand(
                    new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"}, new String[] {"Live"}, new String[] {""},
                    new String[] {"stream"}).build());
            LocalBroadcastManager.getInstance(party).sendBroadcast(new Intent(
                    "com.norbefen.djdangdut.Audio343570.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            AppHost.idle();
            int first = 0;
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(0, () -> party.showingTrackInfo);
                assertEquals("Live", shown(dialog, R.id.title_text));
                assertNull(shown(dialog, R.id.shoutcast_text));
                dialog.cancel();
                AppHost.idle();
                if (i == 0) first = asked.get();
            }
            assertTrue(first > 0);
            assertEquals(first, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
