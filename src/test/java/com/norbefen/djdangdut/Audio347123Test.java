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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio347123Test {
    private Audio347123 screen;

    @Test
    public void playsPausesSkipsAndKeepsPlayingWhenOpenedAgain() {
        screen = Screens.open(Audio347123.class);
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

        screen = Screens.open(Audio347123.class);
        assertEquals("Tone B", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theShareTextNamesTheTracksArtistAndYear() {
        screen = Screens.open(Audio347123.class);
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.album = "Best";
        item.artist = "Rita";
        item.year = "1990";
        choose(screen, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone G (Best, Rita, 1990)", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
