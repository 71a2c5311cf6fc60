package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio347123Test {
    private Audio347123 screen;

    /** Opens the screen from the launcher, as its user does. */
    private Audio347123 open() {
        Activity000 launcher = (Activity000) AppHost.launch();
        int i = Arrays.asList(Activity000.SCREENS).indexOf(Audio347123.class);
        launcher.list.performItemClick(null, i, i);
        return (Audio347123) AppHost.openStarted();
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
    public void playsPausesSkipsAndKeepsPlayingWhenOpenedAgain() {
        screen = open();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle();
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.play);
        assertTrue(service.isPlaying());

        screen = open();
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theShareTextNamesTheTracksArtistAndYear() {
        screen = open();
        AudioItem item = (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0);
        item.album = "Best";
        item.artist = "Rita";
        item.year = "1990";
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getTitle().equals(screen.getString(R.string.audio_context_menu_share))) screen.onContextItemSelected(entry);
        }
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone G (Best, Rita, 1990)", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
