/*
 * Runs the per-playlist manager services with start intents and reads their local broadcasts.
 * Action and extra names are built from the playlist id, so listen and intent must be given the
 * same id. run starts one intent, waits up to 5000 ms for a broadcast, and reduces it to the
 * action's last segment plus an optional STATUS. The tests cover Audio315402's expand, save and
 * load cycle, a NOT_FOUND load for each id in OTHERS, and a cancel that arrives before an expand
 * for every manager.
 */
package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers driven by intents: expand and save, load fresh, stale or missing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String A = "com.norbefen.djdangdut.", X = A + "PlaylistManager.extra.", FILE = "Audio315402_playlist.json";
    /**
     * Ids of the other managers; each has a class named Audio<id>_PlaylistManager.
     */
    static final String[] OTHERS = {"343565", "343570", "347123", "347124", "347125", "347126", "347127", "347128",
            "347129", "347130", "347131", "347132", "347133", "347134", "347135", "351108"};
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    /**
     * Action names follow A + Audio<id> + .PlaylistManager.broadcast. + result; for example,
     * ...Audio315402.PlaylistManager.broadcast.PLAYLIST_SAVED.
     */
    private void listen(String id) {
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(A + "Audio" + id + ".PlaylistManager.broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
    }

    @After
    public void unlisten() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    /**
     * Targets the manager class by name, so one helper serves all seventeen ids.
     */
    private Intent intent(String id, String action, String file) {
        return new Intent(A + "Audio" + id + ".PlaylistManager.action." + action)
                .setClassName(ctx, A + "Audio" + id + "_PlaylistManager").putExtra(X + "FILENAME", file);
    }

    /** Starts the intent and returns the result it broadcasts ("NAME" or "NAME STATUS"). */
    private String run(Intent intent) {
        // Only broadcasts that arrive after this count are taken, so earlier results cannot
        // satisfy the wait.
        int before = got.size();
        ctx.startService(intent);
        assertTrue(AppHost.idleUntil(() -> got.size() > before, 5000));
        Intent result = got.get(before);
        String status = result.getStringExtra(X + "STATUS");
        // Keeps the part after the last dot; for example, ...broadcast.PLAYLIST_NOT_LOADED with
        // STATUS STALE becomes PLAYLIST_NOT_LOADED STALE.
        return result.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : "");
    }

    @Test
    public void managerExpandsSavesAndLoads() throws Exception {
        listen("315402");
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(ctx);
        skeleton.path = PlayerTest.FOLDER;
        skeleton.playlistId = A + "Audio315402";
        // Before expanding, gives the manager a skeleton playlist holding only path and id as its
        // current playlist.
        Audio315402_PlaylistManager.setCurrentPlaylist(skeleton.build());
        // Runs only for the expand, and finally stops it even if the assertion fails.
        stubs.StreamServer server = Audio315402OnlineTest.startServer();
        try {
            assertEquals("PLAYLIST_EXPANDED", run(intent("315402", "EXPAND", FILE)
                    .putExtra(X + "FILES_RES_ID", R.array.Audio315402_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio315402_track_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio315402_track_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio315402_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true)));
        } finally {
            Audio315402OnlineTest.stopServer(server);
        }
        // SAVE_AFTER_EXPANDING produces a second broadcast, PLAYLIST_SAVED, after
        // PLAYLIST_EXPANDED.
        assertTrue(AppHost.idleUntil(() -> got.size() == 2, 5000));
        assertEquals(A + "Audio315402.PlaylistManager.broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        // Clearing the current playlist makes LOAD read it back from the saved file.
        Audio315402_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED", run(intent("315402", "LOAD", FILE)));
        Playlist loaded = Audio315402_PlaylistManager.getCurrentPlaylist();
        // The saved playlist holds 8 items, and the third is Tone E.
        assertEquals(8, loaded.size());
        assertEquals("Tone E", loaded.getItem(2).title);
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE, so the load reports STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("315402", "LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("315402", "LOAD", "none.json")));

        // A player that lost the playlist reloads it through the manager, then plays the track.
        Intent play = new Intent(A + "audio.action.PLAY", null, ctx, AudioService.class)
                .putExtra(A + "extra.TRACK_INDEX", 1).putExtra(A + "extra.PLAYLIST_ID", loaded.id)
                .putExtra(A + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 0,
                        Audio315402_PlaylistManager.createLoadIntent(ctx, FILE), 0));
        ctx.startService(play);
        AudioService player = AppHost.service(AudioService.class);
        // Waits up to 5000 ms for playback; index 1 of the reloaded playlist is Tone C.
        assertTrue(AppHost.idleUntil(player::isPlaying, 5000));
        assertEquals("Tone C", player.getNowPlayingText());
    }

    @Test
    public void everyOtherManagerReportsAMissingFile() {
        for (String id : OTHERS) {
            listen(id);
            assertEquals("Audio" + id, "PLAYLIST_NOT_LOADED NOT_FOUND", run(intent(id, "LOAD", "none.json")));
        }
    }

    /** Makes playlist the manager's current one, through its static setter. */
    private static void share(String id, Playlist playlist) throws Exception {
        // Matches setters by name pattern, so every declared method matching set...Playlist is
        // invoked statically with the playlist.
        for (Method set : Class.forName(A + "Audio" + id + "_PlaylistManager").getDeclaredMethods()) {
            if (set.getName().matches("set\\w*Playlist")) set.invoke(null, playlist);
        }
    }

    /** An expand that a cancel came before is reported once, as cancelled, by every manager. */
    @Test
    public void aCancelBeforeAnExpandIsReportedOnce() throws Exception {
        // Covers the sixteen other ids and Audio315402.
        List<String> ids = new ArrayList<>(List.of(OTHERS));
        ids.add("315402");
        for (String id : ids) {
            // got and the receiver are reset for each id, so one manager's results cannot count
            // for the next.
            got.clear();
            listen(id);
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(ctx);
            skeleton.playlistId = A + "Audio" + id;
            share(id, skeleton.build());
            // The CANCEL is sent without waiting; the EXPAND after it must answer ERROR with
            // status CANCELLED_EXPANDING.
            ctx.startService(intent(id, "CANCEL", FILE));
            assertEquals("Audio" + id, "ERROR CANCELLED_EXPANDING", run(intent(id, "EXPAND", FILE)));
            // No second broadcast within 200 ms shows the cancelled expand is reported only once.
            assertFalse("Audio" + id, AppHost.idleUntil(() -> got.size() > 1, 200));
            // Clears the shared playlist so the next id starts without it.
            share(id, null);
            unlisten();
        }
    }
}
