/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast that carries the filename, the playlist id or the
 * status name. onHandleIntent dispatches on the intent's action, while a cancel intent is acted on
 * at once in onStartCommand: it sets a flag and marks the active loader and expander cancelled.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read progress through any context. The playlist
 * from the last successful load or expand is kept in a static field, which later expand and save
 * requests read.
 */
package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist on a worker thread and
 * reports the outcome through local broadcasts.
 */
public class Audio351108_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.norbefen.djdangdut.Audio351108.PlaylistManager.";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String EXTRA_PREFIX = "com.norbefen.djdangdut.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Name of the preferences file that holds the last status, stored under PREFS_KEY_STATUS as
     * the enum constant's name.
     */
    private static final String PREFS_FILENAME = "com.norbefen.djdangdut.Audio351108.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It applies only when a load intent
     * has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives one service instance. A successful load or expand sets it, as does
     * setCurrentPlaylist, and expand and save requests read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a load from this intent accepts
     * a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio351108_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audio351108_PlaylistManager() {
        super("Audio351108_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist only when the loader ends neither cancelled nor failed and the stored
     * copy is fresh enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING,
     * or leaves the caller's LOADING status when the loader was cancelled or failed. Example: with
     * maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the status is STALE; a
     * timestamp after now gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null){
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()){
                    long ageMillis = currentTime - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                            (ageMillis < 0 || ageMillis > maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefix(){
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader held in the loader field, so a cancel
     * intent that arrives during the save reaches it.
     */
    private void savePlaylist(Playlist playlist, String filename){
        boolean fileNamedOk = (filename != null && !"".equals(filename));
        if (playlist == null || !fileNamedOk){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStoredStatus call from another component sees the new
     * status as soon as this returns. Mode 0 is a private preferences file.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILENAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null){
                prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which step failed. The filename and id are added
     * only when non-null, so receivers can tell which one the error concerns.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * An expand counts as loading here, and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.LOADING ||
                storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.SAVING ||
                storedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    private static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_FILENAME, 0);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before the first
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled unless a save is in progress, so
        // a save is left to finish. A running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() ||
                loader.isSaving())){
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true as
                // soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING, and the loader is
                // never created.
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A loader that reports isCancelled is treated as cancelled here. loadPlaylist also
                // skips building in that case, so playlist is null.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())){
                    // The cancel check comes before the playlist check, so a playlist that
                    // finished loading just before a cancel is neither kept in currentPlaylist nor
                    // broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null){ // Done!
                    if (playlist != null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status name says why nothing was returned: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load. With none, it ends below
                // with ERROR_EXPANDING and an error broadcast with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null){
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Missing resource-id extras default to 0. Each id must name a string-array
                    // resource, because all four are read through getStringArray before expanding.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int textsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check when the extra is true. savePlaylist then
                    // rejects it with ERROR_SAVING after the expanded broadcast.
                    final boolean save =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion started is reported here and the
                    // expander is never created.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null){
                            // Keeping the expander in the field lets a cancel intent or onDestroy
                            // stop it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null){
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(textsResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Carry the playlist's own attributes over to the expanded copy
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.category = playlist.category;
                                playlistExpander.description = playlist.description;
                                playlistExpander.image = playlist.image;
                                expandedPlaylist = playlistExpander
                                        .expand(
                                                files,
                                                titles,
                                                descriptions,
                                                types
                                        )
                                        .build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING){
                        // The cancel was already reported before expanding.
                    } else if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null){
                        // The expanded copy replaces currentPlaylist and is broadcast. If a save
                        // was requested it follows, and its SAVED or ERROR_SAVING status
                        // overwrites EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save){ savePlaylist(expandedPlaylist, filename); }
                    } else {
                        // Reached when resources or the expander were unavailable or build
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)){
                // The save uses whatever playlist is current when this intent is handled, which
                // may be the result of an expand queued before it.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)){
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel takes
            // effect while earlier requests are still running on the worker. The intent is still
            // passed to super, which queues it; onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)){
                // Once set, this flag is not cleared anywhere in this class, so later requests on
                // the same service instance are treated as cancelled.
                cancelled = true;
                if (loader != null){
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
