package com.norbefen.djdangdut;

/**
 * What the screens ask of the audio cache: the record of a source, whether it is recorded or kept
 * on disk, and the path of its cached file.
 */
public interface AudioCacheApi {
    interface ItemListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    CacheItem getCacheItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getCachePath(String key);
}
