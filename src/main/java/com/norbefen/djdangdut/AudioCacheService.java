/*
 * Keeps the app's audio download cache as an AudioCacheMap of items keyed by source URI and tied
 * to a named cache file, and exposes it through AudioCacheApi calls and start intents. Saving,
 * loading and downloading run in separate services (AudioCacheSaver, AudioCacheLoader,
 * FileDownloader, AudioCacheUpdater). Requests go out as intents, and results come back as local
 * broadcasts to four inner receivers, which update the map and re-broadcast AudioCache status
 * actions. Maps pass between these components by file name through the static registry behind
 * putCacheMap and getCacheMap; startSaver registers a map before starting the saver, which
 * receives only the name. Timestamps decide whether the map needs saving, savingFilename and
 * loadingFilename filter out stale results, and activeDownloads with pendingDownloads decides when
 * the foreground notification ends.
 */
package com.norbefen.djdangdut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a bound service, returning a ServiceBinder around itself, and as a started service
 * driven by action intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Obtained in onCreate. Every receiver below is registered with it and every status broadcast
     * goes through it, so this traffic stays inside the app process and is delivered
     * asynchronously on the main thread.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional extra listener. itemListener forwards each state change to it after sending the
     * STATUS_CHANGE broadcast, and skips it while it is null.
     */
    private AudioCacheApi.ItemListener listener;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty when none is. startSaver refuses a
     * second save of the same name, and AudioCacheSaverReceiver ignores results that name any
     * other file.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose plain (non-merge) load is in flight, or empty. loadCache
     * refuses a repeat of the same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results
     * only count when they name it.
     */
    private String loadingFilename;
    /**
     * Wall-clock millisecond stamps. lastChangeTime is set on every item state change and after
     * each accepted load or merge. savingStartTime is set when startSaver launches a save, and
     * lastSaveTime copies savingStartTime once that save reports SAVED. hasUnsavedChanges compares
     * lastChangeTime with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Source URIs of downloads this service is waiting on, including ones started for a cache file
     * that is no longer current. The set is created on first add and reset to null whenever it
     * empties, so every reader goes through isPendingDownload or a null check.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests holding the foreground notification. It is raised only in
     * startDownload and lowered by releaseDownloadSlot and by the terminal download and updater
     * broadcasts. Each lowering clamps at zero. Reaching zero calls stopForeground(true), and
     * everywhere except releaseDownloadSlot it also saves the current cache if it is dirty.
     */
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so the foreground notification and each
     * progress update share title, icon and channel.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Name of the cache file that cacheMap belongs to; it stays empty until switchCache sets one.
     * Each download request carries it, so results can be matched back to the file they were
     * started for.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends. A saver result that clears savingFilename loads
     * it and empties it; loadCache and a plain LOADED for it also empty it.
     */
    private String queuedFilename = "";
    /**
     * Process-wide registry from cache file name to its map, shared by every instance of the
     * service and reachable statically, and created lazily by the first putCacheMap. It is a
     * ConcurrentHashMap, which rejects null keys and values, hence the guards in putCacheMap and
     * getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to every map this service adopts. It turns a map's file-deletion result into a
     * DELETED broadcast on success, or into an ERROR broadcast with the formatted
     * unable_to_delete_file message on failure.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) broadcastDeleted(key, path);
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starting map, not tied to any file; it gets itemListener only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheEventListener);

    /**
     * Registers cacheMap under filename, or removes the entry when cacheMap is null; a null or
     * empty name does nothing. Putting an existing name replaces its map, so the last registration
     * wins.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(filename, cacheMap);
                }
                else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, and while nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = AudioCacheService.cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Listener handed to every adopted map. Each state change stamps lastChangeTime, which keeps
     * hasUnsavedChanges true until a save started after it is confirmed. It then sends
     * STATUS_CHANGE with the state's enum name and the item key, and finally notifies listener.
     */
    private AudioCacheApi.ItemListener itemListener = new AudioCacheApi.ItemListener() {
        @Override
        public final void onStateChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.norbefen.djdangdut.extra.STATUS", state.name());
            intent.putExtra("com.norbefen.djdangdut.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Makes the map registered for filename current. If none is registered, an empty map is
     * created and registered, and a plain load of the file is started unless one is already
     * loading; the loader's LOADED later finds filename equal to currentFilename and calls this
     * again with merge true, which takes the else branch while the name is still registered. If a
     * map is registered, this service's listeners are reattached to it. Either way the map and
     * name are adopted at the end.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(cacheEventListener);
            cacheMap.itemListener = itemListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            cacheMap.eventListener = cacheEventListener;
            cacheMap.itemListener = itemListener;
            // Merging applies only to an already registered map that is a different object from
            // the current one, so a map never merges from itself. With merge false the previous
            // map simply stops being current; it stays in the registry if it was registered.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
        }
        // Name and map are set together here, after any load request above. The loader answers by
        // broadcast, so its LOADED is handled only after this assignment.
        this.cacheMap = cacheMap;
        currentFilename = filename;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound; onRebind is not overridden, so nothing extra happens then.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets things up in dependency order: the broadcast manager first, since every receiver
     * registration below uses it, then the notification channel, then the map and its listener,
     * then the four result receivers. Each receiver is registered only while its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the id audio_cache must match the
        // one getNotificationBuilder uses. Low importance, no badge, lights or vibration, and
        // secret lockscreen visibility keep frequent progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // If the field holds the shared AudioCacheMap.EMPTY instance, a fresh map replaces it, so
        // itemListener is never attached to that shared instance.
        if (cacheMap != null && cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = null;
        }
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(cacheEventListener);
        }
        cacheMap.itemListener = itemListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norbefen.djdangdut.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.norbefen.djdangdut.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.norbefen.djdangdut.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.norbefen.djdangdut.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.norbefen.djdangdut.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norbefen.djdangdut.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.norbefen.djdangdut.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.norbefen.djdangdut.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver((BroadcastReceiver)saverReceiver, intentFilter);
                // A fresh registration starts with no save in flight; loadingFilename is reset the
                // same way below.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norbefen.djdangdut.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.norbefen.djdangdut.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.norbefen.djdangdut.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.norbefen.djdangdut.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver((BroadcastReceiver)loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norbefen.djdangdut.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.norbefen.djdangdut.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.norbefen.djdangdut.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver((BroadcastReceiver)updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Unregisters the receivers before saving, so this instance never sees the outcome of its
     * final save. While saverReceiver is registered, savingFilename is cleared first, so an
     * in-flight save of the current file cannot block this last one in startSaver. The save must
     * come before cacheMap is cleared because it passes the map. Detaching the map's listeners
     * keeps a map that remains in the static registry from calling back into this destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles started-service actions; START, SET_ITEM and unknown actions do nothing.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.norbefen.djdangdut.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.norbefen.djdangdut.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // the map is dirty. Example: last change at 5000 and a confirmed save that started at
            // 6000 mean lastChangeTime is not greater, so the request is dropped; a change at 7000
            // would let it through.
            if (!intent.getBooleanExtra("com.norbefen.djdangdut.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.norbefen.djdangdut.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadCache ignores an empty name and a name that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.norbefen.djdangdut.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD reads the source URI, the overwrite and autoplay flags and the
            // PendingIntent to fire on completion, and passes them to startDownload.
            String downloadFrom = intent.getStringExtra("com.norbefen.djdangdut.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.norbefen.djdangdut.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT");
            startDownload(downloadFrom, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.norbefen.djdangdut.AudioCache.action.DELETE")) {
            // DELETE removes the cached file of the FROM_URI item; deleteCache decides when
            // nothing is deleted.
            String from = intent.getStringExtra("com.norbefen.djdangdut.extra.FROM_URI");
            deleteCache(from);
        }
        return START_NOT_STICKY;
    }

    private boolean hasUnsavedChanges() {
        // Dirty means the last item change is newer than the start of the last confirmed save.
        // Example: a change at 1000 and a save started at 1200 leave it clean once SAVED arrives;
        // a change at 1300 makes it dirty again. lastSaveTime is the time the confirmed save
        // started, so changes made while a save is running stay unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename only when it is dirty; with an empty
     * currentFilename startSaver does nothing. Called when the download count falls to zero and
     * from onDestroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map unconditionally under any given name; startSaver skips it if a save of
     * that same name is still running.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Handles AudioCacheSaver results. Only a result naming savingFilename counts, and each such
     * outcome clears savingFilename and then starts any queued load. SAVED is re-broadcast as
     * AudioCache SAVED with the name, CANCELLED as AudioCache CANCELLED, and ERROR as a bare
     * AudioCache ERROR.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbefen.djdangdut.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
                // Example: a save of a is running when saveCache(b) starts another save, which
                // sets savingFilename to b. The later SAVED for a is ignored, and lastSaveTime
                // waits for b's confirmation.
                if (filename != null && filename.equals(savingFilename)) {
                    // The start time of the confirmed save is what hasUnsavedChanges compares against.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.norbefen.djdangdut.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The queued load starts only after the save has ended, whatever its outcome;
                    // the same step follows CANCELLED and ERROR below.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.norbefen.djdangdut.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.norbefen.djdangdut.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Starts an AudioCacheSaver for filename unless the name is null or empty, the map is null, or
     * a save of the same name is still in flight. The map is registered under the name first,
     * because the intent carries only the name. ContextCompat.startForegroundService calls
     * startForegroundService from Android O on, which obliges the started service to call
     * startForeground promptly, and plain startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.norbefen.djdangdut.extra.FILENAME", filename);
            savingFilename = filename;
            // The stamp is taken when the save starts, not when it finishes, so an item change
            // made while the save runs keeps the cache dirty after SAVED.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set, for merging into
     * the current map. It is skipped for a file flagged not found in the AudioCacheService
     * preferences and for the current file itself. loadingFilename is not set, so loadCache's
     * duplicate guard does not apply, and the merge branch of AudioCacheLoaderReceiver handles the
     * answer.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean skip = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The key is notfound_ followed by the file name, as written by markNotFound;
                    // a missing key reads as false.
                    skip = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!skip && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.norbefen.djdangdut.extra.FILENAME", filename);
                intent.putExtra("com.norbefen.djdangdut.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Persists the not-found flag for filename, so requestLoad never asks for that file again;
     * null or empty names are ignored. apply writes the preference asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Moves the service to another cache file, returning at once if the name is already current.
     * If the current map has a name, it is registered under that name and saved, and the switch
     * happens without merging. If it has no name, the switch merges, so the unnamed map is passed
     * to the target's mergeFrom when the target is already registered. With no map at all, the
     * switch happens without merging.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            boolean empty = false;
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else {
                    empty = true;
                }
            }
            switchCache(filename, empty);
        }
    }

    /**
     * Plain download request with no overwrite, no autoplay and no PendingIntent; returns
     * startDownload's result.
     */
    public final boolean downloadFile(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Sends a CANCEL to FileDownloader only for an item that is QUEUED or DOWNLOADING in the
     * current map. The item state, the pending set and the count change later, when the CANCELLED
     * broadcast comes back.
     */
    public final void cancelDownload(String from) {
        if (cacheMap != null && from != null && from.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(from);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.norbefen.djdangdut.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", from);
                intent.putExtra("com.norbefen.djdangdut.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.norbefen.djdangdut.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when a delete was started or nothing was left to delete. Returns false when
     * there is no map, the key is null or empty, caching is disabled, or the map does not report
     * the key as cached. An existing file is deleted asynchronously by FileDeleteTask; a missing
     * file resets the item at once with no broadcast; an empty path returns true without touching
     * the item.
     */
    public final boolean deleteCache(String from) {
        boolean success = false;
        if (cacheMap != null && from != null && from.length() > 0 && CachePreferences.isCacheEnabled() && cacheMap.isCached(from)) {
            String path = cacheMap.getPath(from);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback runs after the task finishes and reads the cacheMap field at
                    // that moment. On success it clears the downloaded flag, sets READY and
                    // broadcasts DELETED; otherwise it broadcasts ERROR with the formatted
                    // message.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(from, false);
                                cacheMap.setState(from, CacheItem.CacheState.READY);
                                broadcastDeleted(from, path);
                            }
                            else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    // true here means the delete has started, not that it succeeded; the outcome
                    // arrives only as a broadcast.
                    success = true;
                }
                else {
                    cacheMap.setDownloaded(from, false);
                    cacheMap.setState(from, CacheItem.CacheState.READY);
                    success = true;
                }
            }
            else {
                success = true;
            }
        }
        return success;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map; otherwise returns whatever the map
     * gives for key.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * True whenever the map has an entry for key, whatever that entry's state or downloaded flag;
     * false without a map.
     */
    @Override
    public final boolean isDownloaded(String key) {
        boolean downloaded = false;
        if (cacheMap != null) {
            downloaded = cacheMap.containsKey(key);
        }
        return downloaded;
    }

    @Override
    public final boolean isCached(String key) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(key);
        }
        return cached;
    }

    /**
     * Empty string when there is no map.
     */
    @Override
    public final String getCachePath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    /**
     * Item setters used from outside the class; each does nothing while there is no map.
     * setItemFlag below sets the downloaded flag.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * Each status broadcast is a local intent with the DEFAULT category and an action under
     * AudioCache.broadcast.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norbefen.djdangdut.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norbefen.djdangdut.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastErrorMessage but sends an empty FILE and no ERROR_MESSAGE,
     * so receivers can tell a bare error by the missing message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norbefen.djdangdut.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", key);
        intent.putExtra("com.norbefen.djdangdut.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", key);
        intent.putExtra("com.norbefen.djdangdut.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norbefen.djdangdut.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. Merge
     * results, requested by requestLoad, fold another file's map into the current file and retire
     * that file; they never touch loadingFilename. Plain results, requested by loadCache, complete
     * a switch to the current file and clear loadingFilename when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbefen.djdangdut.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.norbefen.djdangdut.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge of the current file into itself is ignored, as is a merge whose
                        // map is not in the registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.eventListener = cacheEventListener;
                                cacheMap.itemListener = itemListener;
                                // The just-loaded map becomes current and receives the previous
                                // current map through mergeFrom, unless both are the same object
                                // or there was no current map.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // Re-registered under the current file name, so the next save of
                                // that name writes the merged map; with an empty currentFilename
                                // putCacheMap does nothing.
                                putCacheMap(currentFilename, AudioCacheService.this.cacheMap);

                                // The merged file is no longer needed; the result of deleting it is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                // Deletion is attempted only for an existing file in the app's
                                // private files directory, where getFileStreamPath resolves the
                                // name.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // The flag is set whether or not the file existed, so requestLoad
                                // will not ask for this name again.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    // The merged file's own registry entry is dropped, so
                                    // getCacheMap no longer returns a map for the retired name.
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Stamping a change makes the merged map dirty, so
                                // saveCurrentCache will write it under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A plain load counts only if its file is still current. A LOADED for a
                        // file the service has since switched away from is ignored and leaves
                        // loadingFilename as it was.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.norbefen.djdangdut.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.norbefen.djdangdut.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
                // In merge mode a missing file is only flagged, so it is not requested again. In
                // plain mode it is reported as an error, and the empty map created by switchCache
                // stays current.
                boolean merge = intent.getBooleanExtra("com.norbefen.djdangdut.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.norbefen.djdangdut.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.FILENAME");
                // Merge-mode errors are dropped silently; plain-mode errors count only for the
                // file being loaded.
                boolean merge = intent.getBooleanExtra("com.norbefen.djdangdut.extra.MERGE_AND_DELETE", false);
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Starts a plain load of filename without MERGE_AND_DELETE, so the loader's answer goes to the
     * plain branch of AudioCacheLoaderReceiver. Null, empty or already-loading names are ignored.
     * A queued request for the same name is cleared, since this load satisfies it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norbefen.djdangdut.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Builds the shared notification on first use: ongoing, without a timestamp, and alerting only
     * once, so repeated progress notify calls on the same id update it silently. Its channel id
     * audio_cache is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(this.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a key added in startDownload and again on the DOWNLOADING
     * broadcast is held once.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * False for a null key, and while the set is null, which is how an empty set is represented.
     */
    final boolean isPendingDownload(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Handles FileDownloader broadcasts. Each one carries the cache file name recorded when the
     * download was started, and isCurrent says that file is still current. A broadcast for another
     * file is still applied to the current map when that map holds the key. Terminal results lower
     * activeDownloads only for current-file downloads or for keys still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.norbefen.djdangdut.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.norbefen.djdangdut.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.norbefen.djdangdut.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.containsKey(from))) {
                    String destination = intent.getStringExtra("com.norbefen.djdangdut.extra.TO_PATH");
                    cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                    // Adds the key to pending without raising activeDownloads.
                    addPendingDownload(from);
                    broadcastDownloading(from, destination);
                }
            }
            if ("com.norbefen.djdangdut.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.norbefen.djdangdut.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.containsKey(from)) {
                        String destination = intent.getStringExtra("com.norbefen.djdangdut.extra.TO_PATH");
                        // The item is marked downloaded and DOWNLOADED before the autoplay
                        // PendingIntent fires. CanceledException is thrown when that PendingIntent
                        // has been cancelled, and it is ignored.
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // The count drops for a current-file download, or for another file's
                        // download this service still holds as pending; either way the key leaves
                        // the pending set.
                        boolean decrement = isCurrent;
                        if (!isCurrent && isPendingDownload(from)) {
                            decrement = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, destination);
                        if (decrement) {
                            activeDownloads--;
                            // Clamping keeps a stray or repeated terminal broadcast from driving
                            // the count below zero. At zero the current map is saved if dirty,
                            // then stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Example: U is started under file a (count 1, pending {U}), then the service
                    // switches to b. If b's map holds U, the branch above lowers the count to 0
                    // and removes U from pending, and this updater request for a follows. If b's
                    // map lacks U, the branch above is skipped and U stays pending; the updater's
                    // SAVED later removes it and lowers the count.
                    if (!isCurrent) {
                        // The download belongs to another cache file; let the updater record it there.
                        String destination = intent.getStringExtra("com.norbefen.djdangdut.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && from != null && from.length() > 0 && destination != null && destination.length() > 0) {
                            Intent updateIntent = new Intent("com.norbefen.djdangdut.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater gets every extra of the downloader's broadcast,
                                // autoplay ones included, plus the file name, key and path under
                                // its own extra names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.norbefen.djdangdut.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.norbefen.djdangdut.extra.KEY", from);
                            updateIntent.putExtra("com.norbefen.djdangdut.extra.PATH", destination);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.norbefen.djdangdut.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.norbefen.djdangdut.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.containsKey(from))) {
                    // Byte counts are read as longs and cast to int for setProgress, so the bar
                    // reflects them only up to Integer.MAX_VALUE bytes; a missing count reads as
                    // 0.
                    long progress = intent.getLongExtra("com.norbefen.djdangdut.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.norbefen.djdangdut.extra.TOTAL_BYTES", 0L);
                    String destination = intent.getStringExtra("com.norbefen.djdangdut.extra.TO_PATH");
                    String filename2;
                    // Shows only the last segment of the destination path. Example:
                    // dir/sub/track.mp3 gives track.mp3. With no slash, a backslash is tried, so
                    // C:\a\b.mp3 gives b.mp3. A path with neither is shown whole, and a null path
                    // shows nothing.
                    if (destination != null) {
                        int pos = destination.lastIndexOf('/');
                        if (pos < 0) pos = destination.lastIndexOf('\\');
                        if (pos >= 0) filename2 = destination.substring(pos + 1);
                        else filename2 = destination;
                    }
                    else {
                        filename2 = "";
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename2)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Posted under the same id as the foreground notification from startDownload,
                    // so it updates that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.norbefen.djdangdut.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.norbefen.djdangdut.extra.FROM_URI");
                // Accepted when the download belongs to the current file, the current map holds
                // the key, or the key is still pending; the item state changes only in the first
                // two cases.
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.containsKey(from) || isPendingDownload(from))) {
                    if (isCurrent || cacheMap.containsKey(from)) cacheMap.setState(from, CacheItem.CacheState.CANCELLED);
                    // Only current-file downloads or pending keys lower the count, and only then
                    // is the key removed from pending.
                    boolean decrement = isCurrent || isPendingDownload(from);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.norbefen.djdangdut.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.norbefen.djdangdut.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.containsKey(from) || isPendingDownload(from))) {
                    // Uses the same acceptance and counting as CANCELLED. The downloader's message
                    // is relayed when present; otherwise a bare error is broadcast.
                    if (isCurrent || cacheMap.containsKey(from)) cacheMap.setState(from, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(from, message);
                    }
                    else broadcastError();
                    boolean decrement = isCurrent || isPendingDownload(from);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the key is already pending, when the item is already cached with its file
     * on disk, or when a download was handed to FileDownloader. Returns false when there is no
     * map, the key is null or empty, or caching is disabled. A pending key returns before
     * counting, so repeated requests do not raise activeDownloads.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(from)) return true;
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // The count is raised and the service goes foreground before the cache checks below. Each
        // terminal broadcast for a counted download lowers it again. A request that starts no
        // download lowers it before returning.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && from != null && from.length() > 0) {
            // Unless overwrite is set, a cached item whose file still exists is set READY and
            // reported with ALREADY_IN_CACHE instead of being downloaded again. A cached entry
            // whose file is gone falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(from)) {
                String destination = cacheMap.getPath(from);
                File file = new File(destination);
                if (file.exists()) {
                    cacheMap.setState(from, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory("android.intent.category.DEFAULT");
                    cachedIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", from);
                    cachedIntent.putExtra("com.norbefen.djdangdut.extra.TO_PATH", destination);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    releaseDownloadSlot();
                    return true;
                }
            }
            // With caching disabled nothing is queued, and the slot is released below.
            if (CachePreferences.isCacheEnabled()) {
                cacheMap.setState(from, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // Creates the cache directory if needed; the result of mkdirs is not checked. The
                // path is generated and stored on the item before the request goes out, and the
                // request reads it back from the map.
                dir.mkdirs();
                String path = cacheMap.makePath(from);
                cacheMap.setPath(from, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", from);
                intent.putExtra("com.norbefen.djdangdut.extra.TO_PATH", cacheMap.getPath(from));
                intent.putExtra("com.norbefen.djdangdut.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.norbefen.djdangdut.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.norbefen.djdangdut.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.norbefen.djdangdut.extra.OVERWRITE", false);
                ArrayList<String> typeList = new ArrayList<>();
                typeList.add("text/html");
                intent.putStringArrayListExtra("com.norbefen.djdangdut.extra.UNACCEPTABLE_MIME_TYPES", typeList);

                startService(intent);
                // The key joins pending only after the request is sent; the slot taken above stays
                // held until a terminal broadcast for this key lowers it.
                addPendingDownload(from);
                return true;
            }
        }
        releaseDownloadSlot();
        return false;
    }

    /**
     * Undoes the increment from startDownload for a request that started no download. Unlike the
     * broadcast handlers it never saves the cache, and it stops the foreground state only when no
     * other download is counted.
     */
    private void releaseDownloadSlot() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Relays a DOWNLOADING report with the source URI and the destination path.
     */
    void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.norbefen.djdangdut.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", from);
        intent.putExtra("com.norbefen.djdangdut.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one. SAVED always relays DOWNLOADED with the key and path, after firing any autoplay
     * PendingIntent. Only keys still pending here lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbefen.djdangdut.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.norbefen.djdangdut.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.norbefen.djdangdut.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // A key already cleared by FileDownloaderReceiver, because the current map
                    // also held it, is not counted again here.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.norbefen.djdangdut.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norbefen.djdangdut.extra.KEY");
                // CANCELLED and ERROR broadcast nothing; they only release the slot of a key that
                // is still pending.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.norbefen.djdangdut.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norbefen.djdangdut.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
