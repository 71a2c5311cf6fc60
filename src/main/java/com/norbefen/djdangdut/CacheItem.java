package com.norbefen.djdangdut;

/**
 * One record of the audio cache: its state, whether its file is kept ("cached"), the file's name
 * in the cache directory (resolved with getCachePath) and the saved playback position.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
