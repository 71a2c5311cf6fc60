/*
 * Robolectric tests for two playlist screens, Audio343565 and Audio343570. A shared helper plays
 * the first row, pauses and skips on each screen. Each screen then gets one track-info test.
 * Dialogs are reached through Screens.trackInfo, which takes a row and a check on the screen's
 * showingTrackInfo flag. The failing-server test loads a single stream entry, asks for its info
 * twice and compares the request counts of the two passes.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.load;
import static com.norbefen.djdangdut.Screens.row;
import static com.norbefen.djdangdut.Screens.shown;
import static com.norbefen.djdangdut.Screens.tag;
import static com.norbefen.djdangdut.Screens.text;
import static com.norbefen.djdangdut.Screens.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio343565And343570Test {
    /**
     * Runs the same play, pause and next steps on any screen type. first names row 0 and second
     * the track after it; both screens' tones last two seconds, hence 0:02.
     */
    private void playPauseNext(Class<? extends Activity> type, String first, String second) {
        Activity screen = Screens.open(type);
        assertEquals(first, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        click(row(screen, 0));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(first, text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        // While playing, the bar offers pause; after pausing it offers play.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.next));
        assertEquals(second, text(screen, R.id.track_title));
        // The screen's title and the service's current item must agree after the skip.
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
        Audio343565 favorites = Screens.open(Audio343565.class);
        String asset = "Audio343565/playlist_795908_547916_343565/tone_b.wav";
        // Tags written to the asset must not reach the dialog: the title stays the playlist's Tone
        // B, no artist appears, and the playlist's description is shown.
        tag(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "B Minor");
        tag(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rita");
        Dialog dialog = trackInfo(favorites, 1, () -> favorites.showingTrackInfo);
        assertEquals("Tone B", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("A sine tone of 494 Hz", shown(dialog, R.id.description_text));
    }

    /** Audio343570 asks a stream's server for its status once: after any failure, even a dropped connection, never again. */
    @Test
    public void partyDoesNotAskAFailedStreamServerAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        // Counts every request; the close comes before any response headers are sent.
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.close();  // no answer: the connection drops
        });
        server.start();
        try {
            Audio343570 party = Screens.open(Audio343570.class);
            load(party, Audio343570_PlaylistManager::setCurrentPlaylist, "http://127.0.0.1:" + server.getAddress().getPort() + "/live", "stream");
            // The count after the first dialog is kept instead of a fixed 1, so the test accepts
            // however many requests the first fetch makes; the second pass must add none.
            int first = 0;
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(party, 0, () -> party.showingTrackInfo);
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
