/*
 * Checks the Audio347129 playlist screen under Robolectric together with AudioService. One test
 * plays the first row, pauses, skips, switches the repeat mode through its indicator and shares
 * the current track. The other tags a bundled asset and checks which dialog fields come from the
 * playlist and which come from the file.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.click;
import static com.norbefen.djdangdut.Screens.row;
import static com.norbefen.djdangdut.Screens.tag;
import static com.norbefen.djdangdut.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio347129Test {
    private Audio347129 screen;

    @Test
    public void playsPausesSkipsRepeatsAndSharesWhatIsPlaying() {
        screen = Screens.open(Audio347129.class);
        click(row(screen, 0));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        // Pausing swaps the visible control, so the play button must now be shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals("Tone D", text(screen, R.id.track_title));

        // One click on the repeat indicator moves to single-track repeat and announces it in a
        // toast.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text is built from the track now current, which is Tone D after the skip, not
        // the row first clicked.
        assertEquals("Listening to Tone D", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoKeepsTheTracksOwnTitleBesideTheFilesTags() throws Exception {
        screen = Screens.open(Audio347129.class);
        String asset = "Audio347129/playlist_795908_547916_347129/tone_d.wav";
        tag(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "D Major");
        tag(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rita");
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Row 1 is Tone D, whose asset carries the title and artist tags set above.
        row(screen, 1).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        assertTrue(AppHost.idleUntil(() -> screen.showingTrackInfo, 5000));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone D", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Unlike Audio347128, this screen takes the artist from the file's tag while the title
        // stays the track's own; no album tag was set, so the album line is hidden.
        assertEquals("Rita", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }
}
