package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio server and file host that the playlists point at (not part of
 * the app). Serves, from its own state, on 127.0.0.1:
 * <ul>
 * <li>/stream (and /live, the same stream): an endless 8 kHz 8-bit mono WAV sine tone whose pitch
 * changes every few seconds; each open connection is a listener;</li>
 * <li>/7.html: a Shoutcast v1 status page, counted from the open connections:
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>};</li>
 * <li>/files/tone.wav, /files/low.wav, /files/high.wav: short WAV tones;</li>
 * <li>/playlist.m3u: an M3U list of two remote files and the live stream on this server.</li>
 * </ul>
 * Tests: {@code StreamServer s = StreamServer.start(0); ... s.url("/stream") ...; s.stop();}.
 * By hand: {@code java stubs/StreamServer.java} listens on 127.0.0.1:8765.
 */
public final class StreamServer {
    public static final int DEFAULT_PORT = 8765;
    static final int RATE = 8000;                       // samples a second, one byte each
    static final int BITRATE = RATE * 8 / 1000;         // kbit/s
    static final int MAX_LISTENERS = 32;
    static final int[] STREAM_TONES = {440, 554, 659};  // Hz, one every TONE_MS
    static final long TONE_MS = 5000;
    static final Map<String, Integer> FILES = Map.of("tone.wav", 440, "low.wav", 330, "high.wav", 880);

    private final HttpServer server;
    private final ExecutorService threads;
    private final long startedAt = System.currentTimeMillis();
    private final Map<String, Integer> listeners = new HashMap<>();  // client address -> open connections
    private int current;
    private int peak;
    private volatile boolean running = true;

    private StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StreamServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.createContext("/stream", this::stream);
        server.createContext("/live", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/files/", this::file);
        server.createContext("/playlist.m3u", this::playlist);
        server.start();
    }

    /** Starts the server on 127.0.0.1 at port (0: any free port). */
    public static StreamServer start(int port) throws IOException {
        return new StreamServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address of path on this server, e.g. url("/stream"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Ends every open stream and closes the server. */
    public void stop() {
        running = false;
        server.stop(0);
        threads.shutdownNow();
    }

    /** The stream's current title: the tone that is playing now. */
    String title() {
        return "Sine " + tone() + " Hz";
    }

    private int tone() {
        return STREAM_TONES[(int) ((System.currentTimeMillis() - startedAt) / TONE_MS % STREAM_TONES.length)];
    }

    private void status(HttpExchange ex) throws IOException {
        String counts;
        synchronized (this) {
            counts = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + ",";
        }
        send(ex, 200, "text/html", "<html><body>" + counts + title() + "</body></html>");
    }

    private void stream(HttpExchange ex) throws IOException {
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(client, 1, Integer::sum);
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            out.write(header(Integer.MAX_VALUE - 64));
            double phase = 0;
            byte[] chunk = new byte[RATE / 10];
            while (running) {  // ends when the client goes (write fails) or the server stops
                int hz = tone();
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = (byte) (128 + 100 * Math.sin(phase));
                    phase += 2 * Math.PI * hz / RATE;
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException | IOException e) {
            // the listener left or the server stopped
        } finally {
            synchronized (this) {
                current--;
                listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private void file(HttpExchange ex) throws IOException {
        Integer hz = FILES.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (hz == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        int length = RATE * 2;  // two seconds
        ByteBuffer wav = ByteBuffer.wrap(new byte[44 + length]).put(header(length));
        for (int i = 0; i < length; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / RATE)));
        }
        send(ex, 200, "audio/wav", wav.array());
    }

    private void playlist(HttpExchange ex) throws IOException {
        send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n"
                + "#EXTINF:2,Low tone\n" + url("/files/low.wav") + "\n"
                + "#EXTINF:2,High tone\n" + url("/files/high.wav") + "\n"
                + "#EXTINF:-1,Live tone\n" + url("/live") + "\n");
    }

    /** A 44-byte WAV header for length bytes of 8 kHz 8-bit mono PCM. */
    private static byte[] header(int length) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + length);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(length);
        return b.array();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StreamServer s = start(DEFAULT_PORT);
        System.out.println("StreamServer on " + s.url("/") + ": /stream, /7.html, /files/tone.wav, /playlist.m3u (Ctrl-C stops)");
    }
}
