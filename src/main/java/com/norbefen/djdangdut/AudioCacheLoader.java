/*
 * Loads a saved cache index from the app's private files on the IntentService worker thread, one
 * request at a time, and reports the outcome by local broadcast. The map is registered with
 * AudioCacheService only after the whole file is read. A missing or unreadable file therefore
 * leaves nothing registered under that name, and the action suffix tells receivers which case
 * happened.
 */
package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from private storage into a new map, registers it with
 * AudioCacheService.putCacheMap, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            try {
                cacheMap.read(file);
                AudioCacheService.putCacheMap(filename, cacheMap);
            }
            catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent intent2 = new Intent("com.norbefen.djdangdut.AudioCacheLoader.broadcast." + result);
        intent2.addCategory("android.intent.category.DEFAULT");
        intent2.putExtra("com.norbefen.djdangdut.extra.FILENAME", filename);
        // Passed back unchanged, and false when the request lacked it.
        intent2.putExtra("com.norbefen.djdangdut.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.norbefen.djdangdut.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
    }
}
