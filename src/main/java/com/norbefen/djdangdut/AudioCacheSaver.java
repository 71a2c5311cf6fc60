/*
 * Saves a registered cache index to the app's private files as a foreground IntentService and
 * reports the outcome by local broadcast. onStartCommand promotes the service before handing the
 * intent to the IntentService queue. onHandleIntent then runs on the worker thread and writes the
 * map while holding its lock, so other services updating the same map wait until the write ends.
 */
package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in private
 * storage, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
        // The superclass queues the intent for onHandleIntent on the worker thread; without this
        // call nothing would be saved.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            cacheMap.write(getFileStreamPath(filename));
        }
        catch (IOException ex) {
            result = "ERROR";
        }
        Intent intent2 = new Intent("com.norbefen.djdangdut.AudioCacheSaver.broadcast." + result);
        intent2.addCategory("android.intent.category.DEFAULT");
        intent2.putExtra("com.norbefen.djdangdut.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
    }
}
