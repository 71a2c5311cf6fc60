/*
 * Drives AudioCacheService through its action intents against a loopback HTTP server and records
 * every broadcast it sends. Setup starts the server with four paths and registers one receiver for
 * the cache's local broadcasts and for an app-wide autoplay action. It then starts the service and
 * keeps its instance. Each test starts jobs, waits for the matching broadcast event, and checks
 * the cache item, the files under the cache path and the saved index file. The tests cover
 * download, delete, failure, saving and loading the index, cancelling, and a request for a source
 * already cached.
 */
package com.norbefen.djdangdut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The offline cache through AudioCacheService's intents, against a local file host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names.
     */
    private static final String X = "com.norbefen.djdangdut.";
    /**
     * Body served for the good paths; start fills it with a repeating pattern, so a byte compare
     * catches truncated or reordered writes.
     */
    private static final byte[] SONG = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver gets, in arrival order; find returns the first match.
     */
    private final List<Intent> events = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    /**
     * Handler that waits delay ms, then sends the body with its exact length; if interrupted while
     * waiting, it returns without any response.
     */
    private static HttpHandler reply(int code, String type, byte[] body, long delay) {
        return exchange -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    @Before
    public void start() throws IOException {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i % 251);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", reply(200, "audio/mpeg", SONG, 0));
        // The 300 ms delay leaves time to cancel this download before the response starts.
        server.createContext("/slow.mp3", reply(200, "audio/mpeg", SONG, 300));
        // A 200 reply with an HTML type and a 404 reply, both expected to end in ERROR.
        server.createContext("/page.mp3", reply(200, "text/html; charset=utf-8", "<html></html>".getBytes(), 0));
        server.createContext("/gone.mp3", reply(404, "text/plain", "not here".getBytes(), 0));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + event);
        }
        // Broadcasts that carry the default category match only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The same receiver catches the autoplay PendingIntent's broadcast, so that broadcast
        // lands in events too.
        app.registerReceiver(receiver, new IntentFilter("test.PLAY"));
        // The START job runs first, so the service instance exists before the tests call it
        // directly.
        app.startService(job("START"));
        AppHost.idle();
        service = AppHost.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.stop(0);
        // LocalBroadcastManager outlives the test: the service leaves it, as when the system stops it.
        service.onDestroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent job(String action) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent find(String event) {
        for (Intent intent : events) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + event)) return intent;
        }
        return null;
    }

    private Intent await(String event) {
        // Waits up to 10 s, and the event name is the failure message.
        assertTrue(event, AppHost.idleUntil(() -> find(event) != null, 10000));
        return find(event);
    }

    private String download(String path) {
        String uri = url(path);
        app.startService(job("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri));
        assertEquals(uri, await("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        // Cleared so that later awaits cannot match this download's events.
        events.clear();
        return uri;
    }

    @Test
    public void downloadKeepsTheFileSavesTheIndexAndFiresAutoplay() throws IOException {
        // The index file named here is expected to be written after the download, which SAVED
        // reports.
        service.switchToFile("download.dat");
        String uri = url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        app.startService(job("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play));
        assertEquals(uri, await("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        assertEquals("download.dat", await("SAVED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("download.dat").exists());
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The cached copy must equal SONG byte for byte.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachePath(item.fileName)).toPath()));
        // The autoplay PendingIntent must have fired the test.PLAY broadcast.
        assertTrue(events.stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
    }

    @Test
    public void deleteRemovesTheFileAndItsRecord() {
        String uri = download("/song.mp3");
        String path = service.getCachePath(uri);
        app.startService(job("DELETE").putExtra(X + "extra.FROM_URI", uri));
        assertEquals(path, await("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));

        // A download the screens do not keep is reset to NONE, and its file goes too.
        uri = download("/song.mp3");
        path = service.getCachePath(uri);
        // No DELETE job is sent here; the change of flag and state alone must produce the DELETED
        // event.
        service.setItemFlag(uri, false);
        service.setItemState(uri, CacheItem.CacheState.NONE);
        assertEquals(path, await("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aPageOrAMissingFileEndsInErrorAndNoFile() {
        for (String path : new String[] {"/page.mp3", "/gone.mp3"}) {
            // Cleared each round, so the second await cannot match the first path's ERROR.
            events.clear();
            String uri = url(path);
            app.startService(job("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri));
            assertNotNull(await("ERROR").getStringExtra(X + "extra.FILE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            // The cache directory holding the path must be empty, with no partial file left
            // behind.
            assertEquals(0, new File(service.getCachePath(uri)).getParentFile().list().length);
        }
    }

    @Test
    public void saveCacheWritesAnIndexThatALoadBringsBack() {
        String uri = url("/song.mp3");
        // The record is made directly with no download, so only the index file carries it.
        service.setItemFlag(uri, true);
        service.setItemState(uri, CacheItem.CacheState.STOPPED);
        app.startService(job("SAVE_CACHE").putExtra(X + "extra.FILENAME", "saved.dat"));
        assertEquals("saved.dat", await("SAVED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("saved.dat").exists());

        // As in a new process, only the file is left: making it current loads it.
        AudioCacheService.putCacheMap("saved.dat", null);
        service.switchToFile("saved.dat");
        assertEquals("saved.dat", await("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(service.isCached(uri));
        // The saved state comes back as STOPPED, not reset.
        assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem(uri).state);
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndALaterOneRuns() {
        String uri = url("/slow.mp3");
        service.startDownload(uri, false, false, null);
        // Cancelled at once, while the slow path is still sleeping before its reply.
        service.cancelDownload(uri);
        assertTrue(AppHost.idleUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED, 10000));
        assertEquals(0, new File(service.getCachePath(uri)).getParentFile().list().length);
        // A new download of the same URI must still complete after the cancel.
        service.downloadFile(uri);
        assertEquals(uri, await("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
    }

    @Test
    public void aRequestForACachedSourceLeavesNoDownloadShowing() {
        String uri = download("/song.mp3");
        // startDownload returns true for a source already cached, and the service must have called
        // stopForeground.
        assertTrue(service.startDownload(uri, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
