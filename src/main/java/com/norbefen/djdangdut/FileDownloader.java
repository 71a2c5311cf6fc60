/*
 * Downloads run on the IntentService worker thread, which handles queued intents one at a time and
 * in order. onStartCommand runs first, on the main thread, so a cancel is entered in the shared
 * concurrent map at once and the running download's loop can see it. The cancel intent is then
 * queued behind earlier requests and clears its entry when the worker reaches it. Bytes go to a
 * ".part" file that is renamed to the target on success, and every outcome is broadcast through
 * result and send.
 */
package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. The file is written beside
 * TO_PATH and moved there once complete, so TO_PATH only ever holds a whole download. Each result
 * is broadcast locally with all the extras of its request.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.norbefen.djdangdut.FileDownloader.action.CANCEL";

    /** Source -> TIMESTAMP of its cancel request. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so that the running download sees it.
        if (CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra("com.norbefen.djdangdut.extra.FROM_URI"), intent.getLongExtra("com.norbefen.djdangdut.extra.TIMESTAMP", 0L));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** A cancel applies to downloads of its source requested no later than itself. */
    private boolean isCancelled(String from, long timestamp) {
        Long cancelled = cancels.get(from);
        // The comparison is inclusive. For example, a cancel stamped 100 stops downloads of that
        // source stamped 90 or 100, but not one stamped 120 that was requested after it.
        return cancelled != null && cancelled >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra("com.norbefen.djdangdut.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.norbefen.djdangdut.extra.TIMESTAMP", 0L);
        if (CANCEL.equals(intent.getAction())) {
            // Every download requested before the cancel has been handled by now.
            cancels.remove(from, timestamp);
            return;
        }
        File file = new File(intent.getStringExtra("com.norbefen.djdangdut.extra.TO_PATH"));
        File part = new File(file.getPath() + ".part");
        // This check comes before the existing-file and network steps, so a cancelled request
        // never opens a connection.
        if (isCancelled(from, timestamp)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        // Without OVERWRITE an existing file is the download.
        if (!intent.getBooleanExtra("com.norbefen.djdangdut.extra.OVERWRITE", false) && file.exists()) {
            send(result(intent, "DOWNLOADED"));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.norbefen.djdangdut.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A non-200 response becomes an IOException, so it takes the same path as network
                // failures: the part file is deleted and ERROR is broadcast.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.norbefen.djdangdut.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare media type is compared, lowercased and without parameters, so
            // "Audio/MPEG; charset=x" is matched as "audio/mpeg".
            if (type != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + from);
            }
            // getContentLengthLong gives -1 when the server sends no length, and that value is
            // passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            send(result(intent, "DOWNLOADING"));
            long done = 0;
            // Because reported starts at 0, the first chunk always sends PROGRESS. After that,
            // PROGRESS goes out at most once per 500 ms.
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checking before each write stops a cancelled download partway through the
                    // stream instead of after the whole body.
                    if (isCancelled(from, timestamp)) break;
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        send(result(intent, "PROGRESS")
                            .putExtra("com.norbefen.djdangdut.extra.PROGRESS_BYTES", done)
                            .putExtra("com.norbefen.djdangdut.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // This check runs again after the loop, because a cancel can arrive after the last
            // read as well as mid-stream.
            if (isCancelled(from, timestamp)) {
                part.delete();
                send(result(intent, "CANCELLED"));
            }
            else if (part.renameTo(file)) {
                send(result(intent, "DOWNLOADED"));
            }
            else {
                // A failed rename is turned into an IOException, so the catch below deletes the
                // part file and reports ERROR.
                throw new IOException("Unable to write " + file);
            }
        }
        catch (IOException ex) {
            part.delete();
            // String.valueOf turns a null exception message into "null" rather than leaving the
            // extra empty.
            send(result(intent, "ERROR").putExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage())));
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent result(Intent request, String event) {
        Intent intent = new Intent("com.norbefen.djdangdut.FileDownloader.broadcast." + event);
        intent.addCategory("android.intent.category.DEFAULT");
        // Every request extra is copied, so receivers can match a result to its request by
        // FROM_URI, TO_PATH and TIMESTAMP.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
