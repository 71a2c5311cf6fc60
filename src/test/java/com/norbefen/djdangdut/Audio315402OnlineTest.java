/*
 * Runs Audio315402 under Robolectric against a local StreamServer bound to the port named in the
 * screen's track-file array. Before each test, start brings the server up; after each test, stop
 * halts any opened screens and then the server. The tests check that the online playlist expands
 * to EXPANDED and that refresh rebuilds it. They also check that the remote file and the live
 * stream play, and that track info shows the server's status only while the server runs. Finally,
 * they check that a saved playlist is reused while the server is down but dropped once it is old.
 */
package com.norbefen.djdangdut;

import static com.norbefen.djdangdut.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.StreamServer;

/** Audio315402's online tracks, on the stand-in server at the address its track arrays name. */
@RunWith(RobolectricTestRunner.class)
public class Audio315402OnlineTest {
    /**
     * Titles in row order; tests index them by row, so 3 is the live stream, 4 the remote file and
     * 5 "Low tone".
     */
    private static final List<String> EXPANDED = List.of("Tone A", "Tone C", "Tone E", "Tone Radio", "Remote Tone",
            "Low tone", "High tone", "Live tone");
    /**
     * Static, so it persists across test instances; it is held from the first startServer until
     * stopServer.
     */
    private static FileLock portLock;
    private StreamServer server;
    private Audio315402 screen;
    private final List<Activity> opened = new ArrayList<>();

    /**
     * Starts the stub on the port that the arrays name. A lock file keeps test runs in other
     * processes off that port until stopServer, so a stopped server stays stopped for the test.
     */
    static StreamServer startServer() throws Exception {
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio315402_track_files);
        // The port comes from the first web link in the array; the test fails at get() if the
        // array holds none.
        int port = Uri.parse(Arrays.stream(files).filter(AudioItem::isWebLink).findFirst().get()).getPort();
        if (portLock == null) {
            // lock() blocks until any other process holding this port's lock file releases it.
            portLock = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "StreamServer-" + port + ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        }
        return StreamServer.start(port);
    }

    static void stopServer(StreamServer server) throws Exception {
        server.stop();
        // Closing the channel releases the lock so another run can take the port.
        portLock.channel().close();
        portLock = null;
    }

    @Before
    public void start() throws Exception {
        server = startServer();
    }

    @After
    public void stop() throws Exception {
        // Screens are stopped first, while the server still runs, and only then is the server shut
        // down.
        leave();
        stopServer(server);
    }

    /** Stops the screens opened so far, as leaving them does. */
    private void leave() {
        // callActivityOnStop runs each screen's onStop, which is where the saved-playlist test
        // expects the playlist file to be written.
        for (Activity activity : opened) InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        opened.clear();
    }

    /** Opens the screen from the launcher. */
    private Audio315402 open() {
        leave();
        screen = Screens.open(Audio315402.class);
        opened.add(screen);
        return screen;
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // A missing adapter gives an empty list instead of a failure.
        for (int i = 0; adapter() != null && i < adapter().getItemCount(); i++) titles.add(((AudioItem) adapter().getItem(i)).title);
        return titles;
    }

    private View row(int i) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(i);
        AppHost.idle();
        // Scrolling and idling first makes RecyclerView lay out the row, so it has a holder to
        // return.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The status shown in the track info of row i (null when none is shown). */
    private String statusOf(int i) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's holder forwards this to the screen's context-menu listener, which adds the
        // track-info entry selected below.
        row(i).createContextMenu(menu);
        for (int j = 0; j < menu.size(); j++) {
            MenuItem item = menu.getItem(j);
            if (item.getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) screen.onContextItemSelected(item);
        }
        // Track info is fetched off the main thread, so this waits up to 5 s for the dialog to be
        // shown.
        assertTrue(AppHost.idleUntil(() -> screen.showingTrackInfo, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first line of the dialog title must match row i, which proves the dialog belongs to
        // the row that was asked.
        assertEquals(EXPANDED.get(i), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().split("\n")[0]);
        TextView status = dialog.findViewById(R.id.shoutcast_text);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    @Test
    public void theListShowsTheExpandedTracksAndRefreshExpandsThemAgain() {
        open();
        assertEquals(EXPANDED, titles());
        // The current item object is kept to check later that refresh replaced it.
        Object low = adapter().getItem(5);
        Menu menu = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        // Refresh shows its action view while the playlist expands again, and it collapses once
        // idle.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        AppHost.idle();
        assertEquals(EXPANDED, titles());
        // A different object at row 5 shows that refresh rebuilt the items rather than keeping the
        // old ones.
        assertNotSame(low, adapter().getItem(5));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void theRemoteFileAndTheStreamPlay() {
        open();
        AudioService service = AppHost.service(AudioService.class);
        // Row 4 is the remote file; the click starts it in the shared AudioService that AppHost
        // created.
        row(4).performClick();
        AppHost.idle();
        assertTrue(service.isPlaying());
        assertEquals("Remote Tone", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));  // the length of the server's file
        row(3).performClick();
        AppHost.idle();
        assertTrue(service.isPlaying());
        assertEquals("Tone Radio", text(screen, R.id.track_title));
    }

    @Test
    public void streamInfoShowsTheServersStatusOrNoneWhileItIsStopped() {
        open();
        String status = statusOf(3);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The 64 comes from the bitrate field of the server's status line.
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 64)));

        // With the server down, its status page cannot be read, so the dialog shows no status
        // line.
        server.stop();
        open();  // a new screen: Robolectric prepares a managed dialog only when it creates it
        assertNull(statusOf(3));
    }

    @Test
    public void theSavedPlaylistIsUsedWithinItsAgeLimit() throws Exception {
        open();
        server.stop();
        // The server is already down, so the expanded list below can come only from the playlist
        // saved by the first screen.
        open();
        assertEquals(EXPANDED, titles());

        File saved = screen.getFileStreamPath("Audio315402_playlist.json");
        leave();
        AppHost.idle();  // the screen saves its playlist as it is left
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath())));
        // savedAt is moved 25 hours back (25 × 3600 × 1000 = 90,000,000 ms), past the age the
        // screen accepts.
        Files.write(saved.toPath(), json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L).toString().getBytes());
        open();
        // An empty list shows that the old save was ignored and that nothing could be loaded from
        // the stopped server.
        assertEquals(List.of(), titles());
    }
}
