/*
 * Robolectric test of the Audio347125 playlist screen. It plays row 1, pauses, skips forward and
 * back, and resumes. It then opens the screen again to check that the new screen shows the
 * still-playing track, and that stop from the menu stops the service.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.menu;
import static com.norbefen.djdangdut.Screens.row;
import static com.norbefen.djdangdut.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio347125Test {
    private Audio347125 screen;

    @Test
    public void playsPausesSkipsStopsAndKeepsPlayingWhenOpenedAgain() {
        screen = Screens.open(Audio347125.class);
        click(row(screen, 1));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone D", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        // Next from Tone D lands on Tone E, and prev returns to Tone D.
        click(screen, R.id.next);
        assertEquals("Tone E", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone D", text(screen, R.id.track_title));
        click(screen, R.id.play);
        assertTrue(service.isPlaying());

        // The second launch builds a new activity; the service kept from the first is still
        // playing Tone D, so pause is shown.
        screen = Screens.open(Audio347125.class);
        assertEquals("Tone D", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }
}
