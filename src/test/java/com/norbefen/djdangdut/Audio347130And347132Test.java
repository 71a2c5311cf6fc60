/*
 * Runs one play, pause, skip and return sequence against two launcher screens through a shared
 * helper, plus one track info test for each screen. For Audio347130, a loopback socket server that
 * accepts and drops every connection serves as the stream host. The test counts those connections
 * to show that a second track info request makes none. For Audio347132, a tagged asset shows that
 * the dialog keeps the playlist title and takes the album from the file.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.load;
import static com.norbefen.djdangdut.Screens.menu;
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
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist screens Audio347130 and Audio347132, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio347130And347132Test {
    /** Plays the first track, pauses, skips, comes back to the screen from the launcher and stops. */
    private void playPauseNextComeBackAndStop(Class<? extends Activity> type, String first, String second) {
        Activity screen = Screens.open(type);
        assertEquals(first, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        click(row(screen, 0));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(first, text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals(second, service.getCurrentItem().title);

        // The skip happened while paused, yet the reopened screen must find the service playing
        // the second track and show the pause button.
        screen = Screens.open(type);
        assertTrue(service.isPlaying());
        assertEquals(second, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void audio347130PlaysPausesSkipsAndKeepsPlayingWhenOpenedAgain() {
        playPauseNextComeBackAndStop(Audio347130.class, "Tone G", "Tone B");
    }

    @Test
    public void audio347132PlaysPausesSkipsAndKeepsPlayingWhenOpenedAgain() {
        playPauseNextComeBackAndStop(Audio347132.class, "Tone D", "Tone F");
    }

    /** Audio347130 asks a stream's server for its status no more once any attempt failed, even an unanswered one. */
    @Test
    public void audio347130AsksAStreamThatFailedOnceNoMore() throws IOException {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 picks a free port, and the server listens only on the loopback address.
        try (ServerSocket server = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                while (true) {
                    // The loop ends when accept throws, which happens once the try-with-resources
                    // block closes the server socket at the end of the test.
                    try (Socket s = server.accept()) {
                        asked.incrementAndGet();  // closed unanswered: the server is unreachable
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            answer.start();
            Audio347130 screen = Screens.open(Audio347130.class);
            // The playlist is replaced by an entry for the local /live address, which the dialog
            // below titles Live.
            load(screen, Audio347130_PlaylistManager::setCurrentPlaylist, "http://127.0.0.1:" + server.getLocalPort() + "/live", "stream");
            Dialog dialog = trackInfo(screen, 0, () -> screen.showingTrackInfo);
            assertEquals("Live", shown(dialog, R.id.title_text));
            // The server never answered, so no status line is shown.
            assertNull(shown(dialog, R.id.shoutcast_text));
            // This count covers the connections made while the first dialog loaded, and at least
            // one attempt must have reached the server.
            int once = asked.get();
            assertTrue(once > 0);
            dialog.cancel();
            AppHost.idle();
            // The second dialog must still open, and the unchanged count shows that it made no new
            // connection.
            trackInfo(screen, 0, () -> screen.showingTrackInfo);
            assertTrue(screen.showingTrackInfo);
            assertEquals(once, asked.get());
        }
    }

    /** Audio347132's track info keeps the playlist's title and takes only artist, album and year from the tags. */
    @Test
    public void audio347132TrackInfoKeepsThePlaylistTitle() throws IOException {
        Audio347132 screen = Screens.open(Audio347132.class);
        String asset = "Audio347132/playlist_795908_547916_347132/tone_f.wav";
        // The file gets a title and an album but no artist, so only the album may come from the
        // tags.
        tag(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "F Major");
        tag(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Dialog dialog = trackInfo(screen, 1, () -> screen.showingTrackInfo);
        assertEquals("Tone F", shown(dialog, R.id.title_text));
        assertEquals("Tones", shown(dialog, R.id.album_text));
        assertEquals("A sine tone of 698 Hz", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
    }
}
