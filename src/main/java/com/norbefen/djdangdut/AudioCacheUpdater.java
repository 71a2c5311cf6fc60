package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY to PATH in the registered map of the cache file
 * AUDIO_CACHE_FILENAME and saves that file. SAVED echoes the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT); ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norbefen.djdangdut.extra.KEY");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            cacheMap.setPath(key, intent.getStringExtra("com.norbefen.djdangdut.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(getFileStreamPath(filename));
        }
        catch (IOException ex) {
            result = "ERROR";
        }
        Intent intent2 = new Intent("com.norbefen.djdangdut.AudioCacheUpdater.broadcast." + result);
        intent2.addCategory("android.intent.category.DEFAULT");
        intent2.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
    }
}
