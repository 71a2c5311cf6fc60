/*
 * Robolectric tests for the Audio347123 playlist screen. They cover playback carried over to a
 * reopened screen, a share text built from a track's album, artist and year, and the layout of the
 * control bar on a phone-sized screen together with what its repeat button does to the service.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.choose;
import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.row;
import static com.norbefen.djdangdut.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class Audio347123Test {
    private Audio347123 screen;

    @Test
    public void playsPausesSkipsAndKeepsPlayingWhenOpenedAgain() {
        screen = Screens.open(Audio347123.class);
        // On this screen row 1 is Tone A, and the track after it is Tone B. Play after a pause
        // resumes on the track that was skipped to.
        click(row(screen, 1));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        click(screen, R.id.next);
        assertEquals("Tone B", text(screen, R.id.track_title));
        click(screen, R.id.play);
        assertTrue(service.isPlaying());

        // A second launch finds the service still playing Tone B, so the screen shows that title
        // and offers pause.
        screen = Screens.open(Audio347123.class);
        assertEquals("Tone B", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theShareTextNamesTheTracksArtistAndYear() {
        screen = Screens.open(Audio347123.class);
        // The adapter's first item is changed in place before sharing, so the text picks up its
        // fields in the order album, artist, year, each inside the parentheses.
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.album = "Best";
        item.artist = "Rita";
        item.year = "1990";
        choose(screen, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone G (Best, Rita, 1990)", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void everyButtonOfTheBarLiesOnAPhonesScreenAndRepeatChangesTheMode() {
        screen = Screens.open(Audio347123.class);
        click(row(screen, 1));
        ViewGroup bar = (ViewGroup) screen.findViewById(R.id.indicator_repeat).getParent();
        int width = screen.getWindow().getDecorView().getWidth();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // A hidden button passes. A visible one needs a positive width and must fit inside the
            // window: at x 600, a 100-pixel button ends at 700, which is within 720.
            assertTrue(button.getVisibility() != View.VISIBLE || at[0] >= 0 && button.getWidth() > 0 && at[0] + button.getWidth() <= width);
        }
        AudioService service = AppHost.service(AudioService.class);
        // Repeat starts OFF on this screen, and one click gives ONE_TRACK.
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }
}
