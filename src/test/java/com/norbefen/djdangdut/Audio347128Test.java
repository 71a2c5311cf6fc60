package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
public class Audio347128Test {
    private Audio347128 screen;

    /** Opens the screen from the launcher, as its user does. */
    private Audio347128 open() {
        Activity000 launcher = (Activity000) AppHost.launch();
        int i = Arrays.asList(Activity000.SCREENS).indexOf(Audio347128.class);
        launcher.list.performItemClick(null, i, i);
        return (Audio347128) AppHost.openStarted();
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

    @Test
    public void playsPausesSkipsSeeksStopsAndKeepsPlayingWhenOpenedAgain() {
        screen = open();
        assertEquals("Tone D", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        row(0).performClick();
        AppHost.idle();
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone D", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.next);
        assertEquals("Tone G", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone D", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertEquals(2000, service.getPosition());
        click(R.id.play);
        screen = open();
        assertEquals("Tone D", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoShowsThePlaylistsTextAndNotTheFilesTags() throws Exception {
        screen = open();
        long offset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio347128/playlist_795908_547916_347128/tone_g.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "G Major");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rita");
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle());
        screen.onContextItemSelected(info);
        assertTrue(AppHost.idleUntil(() -> screen.showingTrackInfo, 5000));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone G", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A sine tone of 392 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
