package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio347125Test {
    private Audio347125 screen;

    /** Opens the screen from the launcher, as its user does. */
    private Audio347125 open() {
        Activity000 launcher = (Activity000) AppHost.launch();
        int i = Arrays.asList(Activity000.SCREENS).indexOf(Audio347125.class);
        launcher.list.performItemClick(null, i, i);
        return (Audio347125) AppHost.openStarted();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    @Test
    public void playsPausesSkipsStopsAndKeepsPlayingWhenOpenedAgain() {
        screen = open();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle();
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone D", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone D", text(R.id.track_title));
        click(R.id.play);
        assertTrue(service.isPlaying());

        screen = open();
        assertEquals("Tone D", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.idle();
        assertTrue(service.isStopped());
    }
}
