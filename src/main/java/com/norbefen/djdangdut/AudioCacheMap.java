package com.norbefen.djdangdut;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index of one cache file: source uri -> CacheItem. The service and the worker services
 * share maps, so every access holds the map's lock, and items are handed out as copies.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface CacheEventListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public volatile AudioCacheApi.ItemListener itemListener;
    public volatile CacheEventListener eventListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        return copy(items.get(key));
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The path of a source's file, or of a CacheItem.fileName: a key that is not in the map is
     * taken as a file name in the cache directory. Empty when there is no such file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name.length() == 0) return "";
        return new File(getDirectory(), name).getPath();
    }

    /** Only the file name is kept; the file lies in the cache directory. */
    public synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    /** A name of its own for each source, ending in the source's last path segment. */
    public String makePath(String from) {
        String name = Integer.toHexString(from.hashCode()) + "_" + Uri.parse(from).getLastPathSegment();
        return new File(getDirectory(), name).getPath();
    }

    /** The app's cache directory on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.norbefen.djdangdut/cache").getPath();
    }

    /**
     * A record reset to NONE that is not kept gives up its file; the deletion is reported to the
     * event listener.
     */
    public void setState(String key, CacheItem.CacheState state) {
        File file = null;
        synchronized (this) {
            CacheItem item = item(key);
            if (state == CacheItem.CacheState.NONE && !item.cached && item.fileName.length() > 0) {
                file = new File(getPath(key));
                item.fileName = "";
            }
            item.state = state;
        }
        CacheEventListener events = eventListener;
        if (file != null && file.exists()) {
            boolean success = file.delete();
            if (events != null) events.onFileDeleted(key, file.getPath(), success);
        }
        AudioCacheApi.ItemListener listener = itemListener;
        if (listener != null) listener.onStateChanged(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    /** Only a recorded source keeps a position. */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) item.progress = progress;
    }

    /** Copies the other map's items in, replacing this map's items for the same sources. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Writes the index file read by read. */
    public synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    }

    /** Adds the items of an index file. */
    public synchronized void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.state = item.state;
            copy.cached = item.cached;
            copy.fileName = item.fileName;
            copy.progress = item.progress;
        }
        return copy;
    }
}
