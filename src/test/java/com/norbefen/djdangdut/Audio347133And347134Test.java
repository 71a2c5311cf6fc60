/*
 * Exercises the Audio347133 and Audio347134 list screens under Robolectric, with AudioService
 * behind them. A shared helper plays the first row, pauses, skips both ways, reopens the screen,
 * seeks to one second and stops. Audio347134 also gets a track info check against a tagged asset.
 * A further test saves its state, stops it and rebuilds it from the same launch intent, to see
 * that an autoplay extra is not acted on twice.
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

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio347133And347134Test {
    /**
     * Typed as Activity so the helper can hold either screen; the Audio347134 tests cast it back
     * to read showingTrackInfo.
     */
    private Activity screen;

    /** The list, play, pause, next, previous, coming back while it plays, seek and stop. */
    private void playsFromTheList(Class<? extends Activity> type, String first, String second) {
        screen = Screens.open(type);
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
        assertEquals(second, text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(first, service.getCurrentItem().title);

        screen = Screens.open(type);
        assertEquals(first, text(screen, R.id.track_title));
        // Back on the screen, the first row's icon must be visible while its track is the current
        // one.
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_icon).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user seek to 1000 ms, read back from the service after the looper has run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        AppHost.idle();
        assertEquals(1000, service.getPosition());
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void audio347133PlaysFromTheList() {
        playsFromTheList(Audio347133.class, "Tone D", "Tone F");
    }

    @Test
    public void audio347134PlaysFromTheList() {
        playsFromTheList(Audio347134.class, "Tone G", "Tone B");
    }

    @Test
    public void audio347134TrackInfoShowsTheItemNotTheFilesTags() throws Exception {
        screen = Screens.open(Audio347134.class);  // before the tags: opening resets the media shadows
        String asset = "Audio347134/playlist_795908_547916_347134/tone_g.wav";
        tag(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "G Major");
        tag(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rita");
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 0).createContextMenu(menu);
        // Every item in that group is selected, so the test does not rely on the item's position
        // in the menu.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) screen.onContextItemSelected(menu.getItem(i));  // track info
        }
        assertTrue(AppHost.idleUntil(() -> ((Audio347134) screen).showingTrackInfo, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone G", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A sine tone of 784 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The artist tag set on the file is not shown.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    /** Started for a track, another chosen, then rebuilt as after a rotation: the first is not played again. */
    @Test
    public void audio347134RebuiltAfterAnAutoplayKeepsTheTrackPlaying() {
        // The launch intent asks for autoplay of track 1, which is Tone B.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Audio347134.class).putExtra("AutoPlayTrack", 1);
        screen = AppHost.open(start);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals("Tone B", service.getCurrentItem().title);
        // Choosing row 0 then makes Tone G current before the screen is torn down.
        click(row(screen, 0));
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        // setup(state) rebuilds the activity from the saved bundle with the same intent, so the
        // AutoPlayTrack extra is delivered again; Tone G staying current shows it is not replayed.
        screen = Robolectric.buildActivity(Audio347134.class, start).setup(state).get();
        AppHost.idle();
        assertEquals("Tone G", service.getCurrentItem().title);
    }
}
