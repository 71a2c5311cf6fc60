/*
 * Tests Playlist and its expander and loader helpers directly, without services. Before each test,
 * a local HTTP server starts on a free loopback port. It serves an M3U list, a 404, and a slow
 * list that blocks until released, so expanding web playlists and cancelling that work can both be
 * checked. fixed builds asset-only playlists of any size for the cursor, shuffle and comparison
 * tests. The save and load tests write to the app's private files under Robolectric.
 */
package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The playlist rules: building, moving the cursor, shuffling, comparing, saving, expanding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String OWNER = "com.norbefen.djdangdut.Audio315402";
    private static final String FOLDER = "Audio315402/playlist_795908_547916_315402";
    /**
     * Every repeat mode, so the cursor test checks each one without naming them.
     */
    private static final Playlist.RepeatMode[] REPEAT_MODES = Playlist.RepeatMode.values();

    private HttpServer server;
    private ExecutorService serverThreads;
    /**
     * Released only by stopServer, so a slow request stays blocked until the test ends; the 20 s
     * await puts a limit on that.
     */
    private final CountDownLatch releaseSlowList = new CountDownLatch(1);
    /**
     * Counted down once the slow list is requested, so the cancel test knows the expander is
     * inside the blocked read.
     */
    private final CountDownLatch slowListRequested = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which base reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow handler hold one thread while other requests are still
        // served.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        // Two entries: a live stream with duration -1 at an absolute URL, and a 215 s song at a
        // relative path.
        server.createContext("/lists/radio.m3u", respond(200,
                "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:1/live\n\n"
                        + "#EXTINF:215,Song Two\nsongs/two.mp3\n"));
        server.createContext("/missing.m3u", respond(404, "not here"));
        server.createContext("/slow.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                slowListRequested.countDown();
                try {
                    releaseSlowList.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                respond(200, "http://127.0.0.1:1/late.mp3\n").handle(exchange);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Frees a slow handler that is still blocked so its thread can finish; shutdownNow then
        // interrupts any thread left.
        releaseSlowList.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sends a fixed body with its exact byte length and an M3U content type, under any status
     * code, including 404.
     */
    private static HttpHandler respond(final int code, final String body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        };
    }

    /** A fixed playlist of n asset tracks, as the manager builds it from the track arrays. */
    private static Playlist fixed(int n) {
        // Names follow the index; for example, fixed(2) gives track0.wav and track1.wav titled
        // Track 0 and Track 1, so two fixed playlists of the same size hold the same tracks.
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] descriptions = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(OWNER, FOLDER)
                .expand(files, titles, descriptions, types).build();
    }

    @Test
    public void fixedPlaylistParsesTypesAndKeepsFolder() {
        // The type strings asset, url and stream give an asset, a downloadable file and a live
        // stream; an empty type counts as an asset.
        Playlist p = new Playlist.PlaylistExpander(OWNER, FOLDER).expand(
                new String[] {"one.wav", "https://example.com/two.mp3", "http://radio.example/live", "three.wav"},
                new String[] {"One", "Two", "Live", "Three"},
                new String[] {"", "", "", ""},
                new String[] {"asset", "url", "stream", ""}).build();

        assertEquals(4, p.size());
        assertEquals(OWNER, p.id);
        assertEquals(FOLDER, p.folder);
        // A new playlist has no current track (index -1, item null), and an index past the end
        // gives null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(4));

        AudioItem asset = p.getItem(0);
        assertTrue(asset.isAsset());
        assertFalse(asset.isDownloadable() || asset.isShareable() || asset.type.isLiveStream());

        AudioItem file = p.getItem(1);
        assertTrue(file.isDownloadable() && file.isShareable());
        assertFalse(file.isAsset() || file.type.isLiveStream());

        AudioItem live = p.getItem(2);
        assertTrue(live.type.isLiveStream() && live.isShareable());
        assertFalse(live.isDownloadable());

        assertTrue("an untyped file name is an asset", p.getItem(3).isAsset());
        assertEquals("https://example.com/two.mp3", p.getUri(1));
        // indexOf finds a track either by its URI string or by the item.
        assertEquals(2, p.indexOf("http://radio.example/live"));
        assertEquals(2, p.indexOf(live));
    }

    @Test
    public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
        for (Playlist.RepeatMode mode : REPEAT_MODES) {
            Playlist p = fixed(3);
            p.repeatMode = mode;
            // Only ALL_TRACKS wraps at either end; the other modes return -1 and leave the index
            // where it was.
            boolean wraps = (mode == Playlist.RepeatMode.ALL_TRACKS);

            // From -1, next goes to 0 and then 1, and previous returns to 0.
            assertEquals(mode + ": no current track, next is the first", 0, p.advance(Playlist.AdvanceMode.MANUAL));
            assertEquals(1, p.advance(Playlist.AdvanceMode.MANUAL));
            assertEquals(0, p.previous());

            p.setCurrentIndex(2);
            // At the last of three tracks, next gives 0 under ALL_TRACKS, and otherwise -1 with
            // the index still 2.
            assertEquals(mode + ": next at the end", wraps ? 0 : -1, p.advance(Playlist.AdvanceMode.MANUAL));
            assertEquals(wraps ? 0 : 2, p.getCurrentIndex());

            p.setCurrentIndex(0);
            assertEquals(mode + ": previous at the start", wraps ? 2 : -1, p.previous());
            assertEquals(wraps ? 2 : 0, p.getCurrentIndex());

            // An empty playlist returns -1 from both moves in every mode and keeps no current
            // track.
            Playlist empty = fixed(0);
            empty.repeatMode = mode;
            assertEquals(-1, empty.advance(Playlist.AdvanceMode.MANUAL));
            assertEquals(-1, empty.previous());
            assertEquals(-1, empty.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        // With twenty tracks, an unchanged order after shuffling is unlikely enough for
        // hasSameOrder to be asserted false.
        Playlist p = fixed(20);
        Playlist original = fixed(20);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();

        p.shuffle();

        // The same object stays current, and the cursor follows it to its new index.
        assertSame(current, p.getCurrentItem());
        assertTrue(p.isCurrentIndex(p.indexOf(current)));
        assertEquals(20, p.size());
        // Every original track is still present, checked against a playlist built separately.
        for (int i = 0; i < 20; i++) {
            assertNotEquals(-1, p.indexOf(original.getItem(i)));
        }
        assertFalse(p.hasSameOrder(original));

        Playlist none = fixed(5);
        none.shuffle();
        assertEquals("no current track stays none", -1, none.getCurrentIndex());
    }

    @Test
    public void comparisons() {
        Playlist a = fixed(20);
        Playlist b = fixed(20);
        // Same folder and track but a different owner id, so it counts as a different playlist.
        Playlist other = new Playlist.PlaylistExpander("com.norbefen.djdangdut.Audio343565", FOLDER)
                .expand(new String[] {"track0.wav"}, new String[] {"Track 0"}, new String[] {""},
                        new String[] {"asset"}).build();

        // A: the same playlist, whatever its state
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(other));
        assertFalse(a.isSamePlaylist(null));

        // B: equal in the merge: same tracks, order and current track
        assertTrue(a.isEqualTo(a));
        // The Object cast makes this call resolve to an isEqualTo that takes Object.
        assertTrue(a.isEqualTo((Object) b));
        b.setCurrentIndex(1);
        // Moving b's cursor to 1 is enough to break equality, even though the tracks are
        // unchanged.
        assertFalse(a.isEqualTo((Object) b));
        assertFalse(a.isEqualTo((Object) other));
        assertFalse(a.isEqualTo(null));
        assertFalse(a.isEqualTo("Audio315402"));

        // C: same track order
        assertTrue(a.hasSameOrder(b));
        // After shuffling, b is still the same playlist but no longer in the same order.
        b.shuffle();
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.hasSameOrder(b));
        assertFalse(a.hasSameOrder(null));

        // the item comparisons the merge rests on
        assertTrue(AudioItem.isSameTrack(a.getItem(0), fixed(1).getItem(0)));
        assertFalse(AudioItem.isSameTrack(null, a.getItem(0)));
        assertFalse(AudioItem.isSameTrack(a.getItem(0), null));
        // An empty item does not match a real track.
        assertFalse(a.getItem(0).isSameTrack(AudioItem.empty()));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistAndItsTime() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = new Playlist.PlaylistExpander(OWNER, FOLDER).expand(
                new String[] {"one.wav", "https://example.com/two.mp3", "http://radio.example/live"},
                new String[] {"One", "Two", "Live"},
                new String[] {"first", "second", "third"},
                new String[] {"asset", "url", "stream"}).build();
        // Cursor, repeat mode and creator are all set so the round trip can show each one
        // survives.
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.creator = "DJ";

        // The save timestamp must fall between this time and the time just after saving.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "Audio315402_playlist.json");
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio315402_playlist.json");
        Playlist q = loader.getPlaylist(context);

        assertFalse(loader.isCancelled() || loader.hasFailed());
        // The loader reads back exactly the saver's timestamp.
        assertEquals(saver.timestamp, loader.timestamp);
        assertNotNull(q);
        assertTrue(q.isEqualTo((Object) p));
        assertEquals(FOLDER, q.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("DJ", q.creator);
        assertTrue(q.getItem(0).isAsset() && q.getItem(1).isDownloadable() && q.getItem(2).type.isLiveStream());
        assertEquals("second", q.getItem(1).description);
    }

    @Test
    public void loadReportsNotFoundFailureAndCancellation() throws IOException {
        Context context = RuntimeEnvironment.getApplication();

        // A missing file throws FileNotFoundException and marks the loader as failed.
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.load(context, "Audio999999_playlist.json");
            fail("a missing file must be reported");
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }

        // Unparseable JSON must throw an IOException other than FileNotFoundException and leave no
        // playlist; the catch order keeps the two cases apart.
        OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{not json".getBytes(StandardCharsets.UTF_8));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "broken.json");
            fail("a broken file must be reported");
        } catch (FileNotFoundException e) {
            fail("a broken file is not a missing one");
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
            assertNull(broken.getPlaylist(context));
        }

        // The file is valid, so only the preset CANCELLED mode accounts for the missing playlist.
        new Playlist.PlaylistLoader(fixed(2)).save(context, "two.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // With the mode set before loading, load returns normally, but isCancelled is true and
        // getPlaylist gives null.
        cancelled.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        cancelled.load(context, "two.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void expandsAListServedOverHttp() {
        // The playlist-typed entry is replaced by the list's two tracks, giving three items.
        Playlist p = new Playlist.PlaylistExpander(OWNER, FOLDER).expand(
                new String[] {"one.wav", base() + "/lists/radio.m3u"},
                new String[] {"One", "Radio list"},
                new String[] {"", "from the web"},
                new String[] {"asset", "playlist"}).build();

        assertNotNull(p);
        assertEquals(3, p.size());
        assertTrue(p.getItem(0).isAsset());
        AudioItem radio = p.getItem(1);
        assertEquals("Radio One", radio.title);
        // The first list entry keeps its absolute URL and is typed as a live stream.
        assertEquals("http://127.0.0.1:1/live", radio.uri);
        assertTrue(radio.type.isLiveStream());
        AudioItem song = p.getItem(2);
        assertEquals("Song Two", song.title);
        // The relative songs/two.mp3 is resolved against /lists/radio.m3u, giving base +
        // /lists/songs/two.mp3.
        assertEquals(base() + "/lists/songs/two.mp3", song.uri);
        assertTrue(song.isDownloadable());
        // Expanded tracks take the description of the entry they replace.
        assertEquals("from the web", song.description);

        // A 404 for the list makes build return null, and it counts as a failure, not a
        // cancellation.
        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander(OWNER, FOLDER).expand(
                new String[] {base() + "/missing.m3u"}, new String[] {"Gone"}, new String[] {""},
                new String[] {"playlist"});
        assertNull("a list that cannot be fetched fails the expansion", failing.build());
        assertFalse(failing.isCancelled());
    }

    @Test
    public void cancelledExpansionStopsAndGivesNoPlaylist() throws InterruptedException {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(OWNER, FOLDER);
        // A new expander is pending until expand starts.
        assertTrue(expander.isPending());
        // Expand runs on a worker thread because it blocks on the slow list until the list is
        // released or the expansion is cancelled.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                expander.expand(new String[] {"one.wav", base() + "/slow.m3u"},
                        new String[] {"One", "Slow"}, new String[] {"", ""},
                        new String[] {"asset", "playlist"});
            }
        });
        worker.start();
        // Waiting for the request makes sure the cancel lands during the blocked read, not before
        // expand starts.
        assertTrue(slowListRequested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());

        long start = System.currentTimeMillis();
        // The slow handler holds its response for up to 20 s, so finishing within 5 s shows the
        // cancel aborts the read itself.
        expander.cancel();
        worker.join(10000);

        assertFalse("cancel aborts the blocked read", worker.isAlive());
        assertTrue(System.currentTimeMillis() - start < 5000);
        // After a cancel the expander is neither running nor pending, and build gives null.
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning() || expander.isPending());
        assertNull(expander.build());

        // A cancel made before expand also holds: the later expand yields no playlist.
        Playlist.PlaylistExpander early = new Playlist.PlaylistExpander(OWNER, FOLDER);
        early.cancel();
        early.expand(new String[] {"one.wav"}, new String[] {"One"}, new String[] {""},
                new String[] {"asset"});
        assertNull(early.build());
    }
}
