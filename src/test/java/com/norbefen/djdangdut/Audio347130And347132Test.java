package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The playlist screens Audio347130 and Audio347132, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio347130And347132Test {
    private Activity screen;

    private Activity open(Class<? extends Activity> type) {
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

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    /** Chooses "track info" in a row's context menu and waits for the dialog. */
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

    /** Plays the first track, pauses, skips, comes back to the screen from the launcher and stops. */
    private void playPauseNextComeBackAndStop(Class<? extends Activity> type, String first, String second) {
        open(type);
        assertEquals(first, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        row(0).performClick();
        AppHost.idle();
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(first, text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(second, service.getCurrentItem().title);

        open(type);
        assertTrue(service.isPlaying());
        assertEquals(second, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.idle();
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
        try (ServerSocket server = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept()) {
                        asked.incrementAndGet();  // closed unanswered: the server is unreachable
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            answer.start();
            Audio347130 screen = (Audio347130) open(Audio347130.class);
            Audio347130_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio347130.class.getName(), "")
                    .expand(new String[] {"http://127.0.0.1:" + server.getLocalPort() + "/live"}, new String[] {"Live"},
                            new String[] {""}, new String[] {"stream"}).build());
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                    "com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            AppHost.idle();
            Dialog dialog = trackInfo(0, () -> screen.showingTrackInfo);
            assertEquals("Live", shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));
            int once = asked.get();
            assertTrue(once > 0);
            dialog.cancel();
            AppHost.idle();
            trackInfo(0, () -> screen.showingTrackInfo);
            assertTrue(screen.showingTrackInfo);
            assertEquals(once, asked.get());
        }
    }

    /** Audio347132's track info keeps the playlist's title and takes only artist, album and year from the tags. */
    @Test
    public void audio347132TrackInfoKeepsThePlaylistTitle() throws IOException {
        Audio347132 screen = (Audio347132) open(Audio347132.class);
        long offset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio347132/playlist_795908_547916_347132/tone_f.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "F Major");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Dialog dialog = trackInfo(1, () -> screen.showingTrackInfo);
        assertEquals("Tone F", shown(dialog, R.id.title_text));
        assertEquals("Tones", shown(dialog, R.id.album_text));
        assertEquals("A sine tone of 698 Hz", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
    }
}
