package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.choose;
import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.row;
import static com.norbefen.djdangdut.Screens.shown;
import static com.norbefen.djdangdut.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StreamServer;

/** The two screens whose track info runs through the callback classes of their own. */
@RunWith(RobolectricTestRunner.class)
public class Audio347124And347131Test {
    private Activity screen;
    private final List<Activity> opened = new ArrayList<>();

    /** Opens the screen from the launcher, as its user does. */
    private void open(Class<? extends Activity> type) {
        opened.add(screen = Screens.open(type));
    }

    /** The screens are left (stopped), so no receiver of theirs hears a later test's player. */
    @After
    public void leave() {
        for (Activity activity : opened) InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }

    /** Asks a row's track info from its context menu, as a long press does; the dialog once it shows. */
    private Dialog trackInfo(int row, Predicate<Activity> showing) {
        choose(screen, row, R.string.audio_context_menu_track_info);
        assertTrue(AppHost.idleUntil(() -> showing.test(screen), 5000));
        return ShadowDialog.getLatestDialog();
    }

    /** Plays the first row, pauses, skips on and back, and shows the first track's info read from its file. */
    private void playsAndShowsTrackInfo(Class<? extends Activity> type, Predicate<Activity> showing, String first, String second, String description) {
        open(type);
        click(row(screen, 0));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(first, text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        click(screen, R.id.next);
        assertEquals(second, text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(first, service.getCurrentItem().title);

        Dialog dialog = trackInfo(0, showing);
        assertEquals(first, shown(dialog, R.id.title_text));
        assertEquals(description, shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
    }

    /**
     * A live stream shows its server's status, a track whose file is gone its own title; dialog 3
     * with no request (one lost on a restart) tells that there is no info.
     */
    private void trackInfoWithoutTags(Class<? extends Activity> type, Predicate<Activity> showing, Consumer<Playlist> manager) throws Exception {
        StreamServer server = StreamServer.start(0);
        try {
            open(type);
            manager.accept(new Playlist.PlaylistExpander(type.getName(), "").expand(new String[] {server.url("/stream"), "gone.wav"},
                    new String[] {"Live", "Gone"}, new String[] {"", ""}, new String[] {"stream", "asset"}).build());
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.norbefen.djdangdut." + type.getSimpleName()
                    + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            AppHost.idle();
            Dialog dialog = trackInfo(0, showing);
            String status = shown(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
            dialog.cancel();
            screen.removeDialog(2);  // Robolectric prepares a managed dialog only when it creates it
            AppHost.idle();
            dialog = trackInfo(1, showing);
            assertEquals("Gone", shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));

            screen.showDialog(3);
            AppHost.idle();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void audio347124PlaysAndShowsTrackInfo() {
        playsAndShowsTrackInfo(Audio347124.class, a -> ((Audio347124) a).showingTrackInfo, "Tone C", "Tone G", "A sine tone of 523 Hz");
    }

    @Test
    public void audio347124TrackInfoWithoutTags() throws Exception {
        trackInfoWithoutTags(Audio347124.class, a -> ((Audio347124) a).showingTrackInfo, Audio347124_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void audio347131PlaysAndShowsTrackInfo() {
        playsAndShowsTrackInfo(Audio347131.class, a -> ((Audio347131) a).showingTrackInfo, "Tone E", "Tone A", "A sine tone of 659 Hz");
    }

    @Test
    public void audio347131TrackInfoWithoutTags() throws Exception {
        trackInfoWithoutTags(Audio347131.class, a -> ((Audio347131) a).showingTrackInfo, Audio347131_PlaylistManager::setLastPlaylist);
    }
}
