/*
 * Checks the Audio347128 playlist screen under Robolectric against the AudioService it drives. The
 * first test starts the first row, then pauses, skips forward and back, seeks, resumes, reopens
 * the screen and stops from the options menu, reading state from both the screen's views and the
 * service. The second gives a bundled asset tags that disagree with its playlist entry. It then
 * checks that the track info dialog shows the playlist's title and description and hides the
 * artist.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.menu;
import static com.norbefen.djdangdut.Screens.row;
import static com.norbefen.djdangdut.Screens.tag;
import static com.norbefen.djdangdut.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio347128Test {
    private Audio347128 screen;

    @Test
    public void playsPausesSkipsSeeksStopsAndKeepsPlayingWhenOpenedAgain() {
        screen = Screens.open(Audio347128.class);
        assertEquals("Tone D", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        click(row(screen, 0));
        // The same service object is asserted on for the rest of the test, including after the
        // screen is opened a second time.
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone D", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        click(screen, R.id.next);
        assertEquals("Tone G", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone D", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would call it, and the position is
        // read only after idling the looper.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertEquals(2000, service.getPosition());
        click(screen, R.id.play);
        // Reopening while playing must show the current track and the pause button rather than the
        // play button.
        screen = Screens.open(Audio347128.class);
        assertEquals("Tone D", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoShowsThePlaylistsTextAndNotTheFilesTags() throws Exception {
        screen = Screens.open(Audio347128.class);
        String asset = "Audio347128/playlist_795908_547916_347128/tone_g.wav";
        tag(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "G Major");
        tag(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rita");
        // Row 1 is Tone G, the track whose asset was tagged, and track info is expected as the
        // menu's first item.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 1).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle());
        screen.onContextItemSelected(info);
        // The dialog appears asynchronously, so the test waits up to 5000 ms for the screen's
        // flag.
        assertTrue(AppHost.idleUntil(() -> screen.showingTrackInfo, 5000));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone G", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A sine tone of 392 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
