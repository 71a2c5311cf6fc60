package com.norbefen.djdangdut;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current track). The list order is the play order:
 * shuffle() reorders the list itself. Built by a PlaylistExpander, saved and loaded by a
 * PlaylistLoader. The service and an activity may share one instance, so the methods that touch
 * the list or the cursor are synchronized.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the cursor is moved on. Only the user (or the service on the user's behalf) moves it. */
    public enum AdvanceMode { MANUAL }

    /** Where a playlist comes from: the app's own track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    private static final Random random = new Random();

    /** The owner activity's class name: one playlist per screen. */
    public String id;
    /** The storage key, e.g. "Audio315402/playlist_795908_547916_315402". */
    public String name;
    /** The asset folder that asset tracks are opened in; "" for the assets root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata, copied through the expander when the playlist is expanded.
    public String description;
    public String creator;
    public String image;
    public String category;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.items = new ArrayList<AudioItem>(items);
    }

    public synchronized int size() {
        return items.size();
    }

    /** The current track's index, -1 when there is none. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** The current track, null when there is none. */
    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The track at index, null when the index is out of range. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri (the cache key) of the track at index, null when out of range. */
    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Makes the track at index current; an index out of range leaves no current track. */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** The index of the first track that is the same track as item, -1 when absent. */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, -1 when absent. */
    public synchronized int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track and returns its index. With no current track it goes to
     * the first. At the last track, ALL_TRACKS wraps to the first; OFF and ONE_TRACK (which only
     * repeats a track when it ends by itself) stay there and return -1. An empty list returns -1.
     */
    public synchronized int advance(AdvanceMode mode) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex + 1 < n) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Moves the cursor to the previous track and returns its index. With no current track it goes
     * to the first. At the first track, ALL_TRACKS wraps to the last; OFF and ONE_TRACK stay there
     * and return -1. An empty list returns -1.
     */
    public synchronized int previous() {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = n - 1;
        } else {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Puts the tracks in random order. The current track stays current and moves to the top, so
     * the rest of the list plays after it.
     */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == current) {
                    items.add(0, items.remove(i));
                    break;
                }
            }
            currentIndex = 0;
        }
    }

    /** True when other is the same playlist (same owner id), whatever its state. Null-safe. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True when o is this playlist or an equal one: same id and folder, the same tracks in the
     * same order and the same current track.
     */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return Objects.equals(id, other.id)
                && Objects.equals(folder, other.folder)
                && getCurrentIndex() == other.getCurrentIndex()
                && hasSameOrder(other);
    }

    /** True when other holds the same tracks in the same order. Null-safe. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        List<AudioItem> mine = snapshot();
        List<AudioItem> theirs = other.snapshot();
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            if (!AudioItem.isSameTrack(mine.get(i), theirs.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before the playlists are compared in a merge. Nothing needs preparing. */
    public static void prepareForMerge() {
    }

    /**
     * True when the track arrays hold an entry that must be expanded over the network (type
     * "playlist"): such a playlist is built by the playlist manager, not directly.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    synchronized List<AudioItem> snapshot() {
        return new ArrayList<AudioItem>(items);
    }

    /**
     * Builds playlists. Activity side: new PlaylistExpander(context), set the fields, optionally
     * fromResources(...), then build(). Manager side (on a worker thread): new
     * PlaylistExpander(id, name), copy the metadata, expand(...), then build(), which is null when
     * the expansion failed or was cancelled. cancel() may be called from any thread.
     */
    public static class PlaylistExpander {
        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        /** Storage key and asset folder; becomes the playlist's name and folder. */
        public String path;
        /** The owner's class name; becomes the playlist's id. */
        public String playlistId;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String description;
        public String creator;
        public String image;
        public String category;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.path = name;
        }

        /** Adds the tracks of the parallel resource arrays. Entries to expand are left out. */
        public PlaylistExpander fromResources(Context context, int files, int titles,
                                              int descriptions, int types) {
            Resources res = context.getResources();
            String[] f = res.getStringArray(files);
            String[] t = res.getStringArray(titles);
            String[] d = res.getStringArray(descriptions);
            String[] ty = res.getStringArray(types);
            for (int i = 0; i < f.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(ty[i], f[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(f[i], type, t[i], d[i]));
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the parallel arrays, fetching and reading each "playlist" entry's
         * list (blocking: call it on a worker thread). Any entry that cannot be expanded fails
         * the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i], files[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(fetchList(files[i], titles[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                    }
                }
            } catch (IOException e) {
                if (!cancelled) {
                    failed = true;
                    Log.w(TAG, "expanding " + path + " failed: " + e);
                }
            } finally {
                connection = null;
                finished = true;
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, path, path, items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.description = description;
            playlist.creator = creator;
            playlist.image = image;
            playlist.category = category;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops an expansion; a blocked network read is aborted. Safe from any thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while expand() runs. */
        public boolean isRunning() {
            return started && !finished;
        }

        /** True until expand() starts (and unless cancelled). */
        public boolean isPending() {
            return !started && !cancelled;
        }

        /**
         * Reads an M3U-style list: one URL a line, relative ones resolved against the list's URL;
         * "#EXTINF:duration,Title" gives the next entry's title, and a negative duration makes it
         * a live stream (else a remote file); other "#" lines and blank lines are skipped.
         */
        private List<AudioItem> fetchList(String url, String title, String description)
                throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                c.setReadTimeout(READ_TIMEOUT_MS);
                c.setRequestProperty("Accept", "audio/x-mpegurl, text/plain, */*");
                int code = c.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                URL base = c.getURL();
                List<AudioItem> result = new ArrayList<AudioItem>();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String entryTitle = null;
                    boolean live = false;
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (cancelled) {
                            throw new IOException("cancelled");
                        }
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            String info = line.substring(8);
                            int comma = info.indexOf(',');
                            String duration = (comma >= 0) ? info.substring(0, comma) : info;
                            entryTitle = (comma >= 0) ? info.substring(comma + 1).trim() : null;
                            live = duration.trim().startsWith("-");
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String trackUrl = new URL(base, line).toString();
                            String t = (entryTitle != null && entryTitle.length() > 0)
                                    ? entryTitle : title;
                            result.add(new AudioItem(trackUrl, live ? AudioItem.TrackType.STREAM
                                    : AudioItem.TrackType.URL, t, description));
                            entryTitle = null;
                            live = false;
                        }
                    }
                } finally {
                    in.close();
                }
                return result;
            } finally {
                c.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Saves a playlist as JSON, with its save time, to an app-private file and loads it back.
     * load and save throw FileNotFoundException for a missing file and IOException for any other
     * failure. Setting mode to CANCELLED (from any thread) stops a load or save in progress: a
     * cancelled load returns with no playlist, a cancelled save throws and keeps the old file.
     */
    public static class PlaylistLoader {
        public enum LoadMode { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** The time the playlist was saved, in ms since the epoch. */
        public long timestamp;
        public volatile LoadMode mode = LoadMode.IDLE;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            mode = LoadMode.LOADING;
            playlist = null;
            try {
                String text = readFile(context, filename);
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                timestamp = json.getLong("savedAt");
                mode = LoadMode.LOADED;
            } catch (IOException e) {
                fail();
                throw e;
            } catch (JSONException e) {
                fail();
                throw new IOException("cannot read playlist " + filename + ": " + e, e);
            }
        }

        /** The loaded playlist (or the one to save), null when none. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            if (isCancelled()) {
                throw new IOException("saving " + filename + " cancelled");
            }
            mode = LoadMode.SAVING;
            String tmp = filename + ".tmp";
            try {
                long now = System.currentTimeMillis();
                byte[] data = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = context.openFileOutput(tmp, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (isCancelled()) {
                    throw new IOException("saving " + filename + " cancelled");
                }
                File target = context.getFileStreamPath(filename);
                if (!context.getFileStreamPath(tmp).renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
                timestamp = now;
                mode = LoadMode.SAVED;
            } catch (IOException e) {
                fail();
                context.deleteFile(tmp);
                throw e;
            } catch (JSONException e) {
                fail();
                context.deleteFile(tmp);
                throw new IOException("cannot save playlist " + filename + ": " + e, e);
            }
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isLoading() {
            return mode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoadMode.SAVING;
        }

        private void fail() {
            if (mode != LoadMode.CANCELLED) {
                mode = LoadMode.FAILED;
            }
        }

        private String readFile(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0 && !isCancelled()) {
                    buffer.write(chunk, 0, n);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("savedAt", savedAt);
            putString(o, "id", p.id);
            putString(o, "name", p.name);
            putString(o, "folder", p.folder);
            putString(o, "description", p.description);
            putString(o, "creator", p.creator);
            putString(o, "image", p.image);
            putString(o, "category", p.category);
            o.put("repeatMode", p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            JSONArray tracks = new JSONArray();
            int current;
            List<AudioItem> items;
            synchronized (p) {
                current = p.getCurrentIndex();
                items = p.snapshot();
            }
            for (AudioItem item : items) {
                JSONObject t = new JSONObject();
                putString(t, "uri", item.uri);
                putString(t, "type", item.type.spelling);
                putString(t, "title", item.title);
                putString(t, "description", item.description);
                putString(t, "album", item.album);
                putString(t, "artist", item.artist);
                putString(t, "year", item.year);
                tracks.put(t);
            }
            o.put("currentIndex", current);
            o.put("tracks", tracks);
            return o;
        }

        private Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                String uri = getString(t, "uri");
                AudioItem item = new AudioItem(uri,
                        AudioItem.TrackType.of(getString(t, "type"), uri),
                        getString(t, "title"), getString(t, "description"));
                item.album = getString(t, "album");
                item.artist = getString(t, "artist");
                item.year = getString(t, "year");
                items.add(item);
            }
            Playlist p = new Playlist(getString(o, "id"), getString(o, "name"),
                    getString(o, "folder"), items);
            p.description = getString(o, "description");
            p.creator = getString(o, "creator");
            p.image = getString(o, "image");
            p.category = getString(o, "category");
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        private static void putString(JSONObject o, String key, String value) throws JSONException {
            o.put(key, (value != null) ? value : JSONObject.NULL);
        }

        private static String getString(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
