package com.norbefen.djdangdut;

import android.os.Environment;

/**
 * The cache settings, read without a context. The cache lives on external storage, so it is
 * enabled while that is mounted, and queued downloads are resumed whenever it is.
 */
public final class CachePreferences {
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
