package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio347133And347134Test {
    private Activity screen;

    /** Opens the screen from the launcher, as its user does. */
    private Activity open(Class<?> type) {
        Activity000 launcher = (Activity000) AppHost.launch();
        int i = Arrays.asList(Activity000.SCREENS).indexOf(type);
        launcher.list.performItemClick(null, i, i);
        return AppHost.openStarted();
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

    /** The list, play, pause, next, previous, coming back while it plays, seek and stop. */
    private void playsFromTheList(Class<?> type, String first, String second) {
        screen = open(type);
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
        assertEquals(second, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(first, service.getCurrentItem().title);

        screen = open(type);
        assertEquals(first, text(R.id.track_title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_icon).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        AppHost.idle();
        assertEquals(1000, service.getPosition());
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.idle();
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
        long offset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio347134/playlist_795908_547916_347134/tone_g.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "G Major");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rita");
        screen = open(Audio347134.class);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) screen.onContextItemSelected(menu.getItem(i));  // track info
        }
        assertTrue(AppHost.idleUntil(() -> ((Audio347134) screen).showingTrackInfo, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone G", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A sine tone of 784 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
