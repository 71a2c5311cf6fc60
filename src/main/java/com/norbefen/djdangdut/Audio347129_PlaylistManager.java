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
 * IntentService that loads, expands and saves playlists. Results are reported
 * through local broadcasts, and the current status is kept in SharedPreferences.
 */
public class Audio347129_PlaylistManager extends IntentService {

    /**
     * Key for the extra specifying the playlist filename to load or save.
     */
    public static final String EXTRA_FILENAME = 
        "com.norbefen.djdangdut.PlaylistManager.extra.FILENAME";
    
    /**
     * Key for the extra specifying the maximum age in milliseconds of the playlist
     * file, after which the playlist is considered stale and is not loaded.
     * Checked by the action "LOAD".
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Key for the extra holding the playlist ID. This extra is placed in broadcasts
     * of action PLAYLIST_LOADED and PLAYLIST_EXPANDED, and in error broadcasts when known.
     */
    public static final String EXTRA_PLAYLIST_ID = 
        "com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Key for the extra specifying the current status of this manager.
     */
    public static final String EXTRA_STATUS = 
        "com.norbefen.djdangdut.PlaylistManager.extra.STATUS";
    
    /**
     * Key for the extra specifying a string-array resource with the track titles.
     * Used to expand a playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = 
        "com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Key for the extra specifying a string-array resource with the track
     * descriptions. Used to expand a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Key for the extra specifying a string-array resource with the track
     * locations. Used to expand a playlist.
     */
    public static final String EXTRA_FILES_RES_ID = 
        "com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID";  
    
    /**
     * Key for the extra specifying a string-array resource with the track types.
     * Used to expand a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";    
    
    /**
     * Key for the extra specifying whether the playlist should be saved after 
     * it is expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";                        
    
    /**
     * Intent action to load the playlist file given by {@link #EXTRA_FILENAME}.
     * A maximum age can be given with {@link #EXTRA_MAX_AGE_MILLISECS} (one day
     * if absent); a value of 0 or less means the file never becomes stale.
     * The result is broadcast as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * The intent can be created using {@link #createLoadIntent(Context, String)}.
     */
    public static final String ACTION_LOAD_PLAYLIST = 
        getActionPrefix() + "action.LOAD";
    
    /**
     * Intent action to expand the loaded playlist with the string-array resources
     * given by the following extras:
     * <ul>
     * <li>{@link #EXTRA_FILES_RES_ID}</li>
     * <li>{@link #EXTRA_TITLES_RES_ID}</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
     * </ul>
     * 
     * <p>If {@link #EXTRA_SAVE_AFTER_EXPANDING} is set, the expanded playlist is
     * saved afterwards to {@link #EXTRA_FILENAME}.</p>
     * 
     * <p>The result is broadcast as PLAYLIST_EXPANDED.</p>
     */
    public static final String ACTION_EXPAND_PLAYLIST =
        getActionPrefix() + "action.EXPAND";
    
    /**
     * Intent action to save the loaded playlist to the file given by
     * {@link #EXTRA_FILENAME}. Success is broadcast as PLAYLIST_SAVED.
     */    
    public static final String ACTION_SAVE_PLAYLIST =
        getActionPrefix() + "action.SAVE";
    
    /**
     * Intent action to cancel the running operation and stop the service.
     * It is handled in {@link #onStartCommand(Intent, int, int)}.
     */
    public static final String ACTION_CANCEL_OPERATION =
        getActionPrefix() + "action.CANCEL";
    
    /**
     * Broadcast sent when the playlist has been saved. The {@link #EXTRA_FILENAME}
     * extra holds the path of the saved file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = 
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast sent when the playlist has been loaded. The {@link #EXTRA_FILENAME}
     * extra holds the path of the loaded file and {@link #EXTRA_PLAYLIST_ID} the
     * ID of the loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast sent when no playlist was loaded. The {@link #EXTRA_STATUS} and
     * {@link #EXTRA_FILENAME} extras hold the status and the requested file.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast sent when the playlist has been expanded. The {@link #EXTRA_PLAYLIST_ID}
     * extra holds the ID of the expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast sent when an operation failed or was cancelled. See {@link #EXTRA_STATUS} 
     * for the status value; {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}
     * are added when known.
     */
    public static final String BROADCAST_PLAYLIST_ERROR =
        getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Shared by all instances of this service and read through getLoadedPlaylist(), so it outlives
     * a single run. LOAD replaces it with the loaded playlist, and EXPAND replaces it with the
     * expanded one.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * These are volatile because onStartCommand() and onDestroy() read them on the main thread
     * while onHandleIntent() writes them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    /** Flag indicating that the user have requested a cancel operation. */
    private volatile boolean cancelled;
    
    /** Default constructor. */
    public Audio347129_PlaylistManager() {
        super("Audio347129_PlaylistManager");
        // This sets only the field. The stored status keeps its previous value until the first
        // setStatus() call.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 disables the staleness check, so a file loaded through this intent is never
     * STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio347129_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;        
    }
    
    /**
     * Load the playlist from the given filename. If the file is older than
     * maxAgeMillisecs, the playlist isn't loaded and the status becomes STALE.
     * 
     * @param filename The filename of the playlist to load.
     * @param maxAgeMillisecs Maximum age of the file in milliseconds; zero or
     * less disables the check.
     * @return The loaded Playlist object, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The loader is published to the field before use, so a cancel or onDestroy() can stop it
        // while it prepares or loads.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before prepare(), so time spent preparing does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // This is the file's age. Example: modified at 1,000 and now 5,000 gives 4,000
                    // ms. A file dated in the future gives a negative value and counts as stale.
                    final long lowerBound = now - loader.timestamp;
                    // With a one-day limit, an age of 86,400,000 still loads, and 86,400,001 is
                    // STALE. A limit of 0 or less skips the age test entirely.
                    if (maxAgeMillisecs <= 0 || lowerBound >= 0L && lowerBound <= maxAgeMillisecs) {
                        // le fichier est prêt, alors peut loader
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The callback runs before the caller checks for cancellation, so it can
                        // receive a playlist that is later reported as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // le fichier est trop vieux, alors peut pas loader
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is a normal outcome here, so it gets its own status and no stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    public static String getActionPrefix() {
        return "com.norbefen.djdangdut.Audio347129.PlaylistManager.";
    }
    
    /**
     * This replaces the shared playlist without touching the stored status or sending a broadcast.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, saves nothing and ends in ERROR_SAVING plus an
     * error broadcast. On success the status is SAVED and PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING before the save starts makes onDestroy() leave this loader running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();    
            }
        }
        // This is reached for invalid arguments and for an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Every status change goes through here, so the field and the stored copy always match.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is also stored so that getStatus() can read it
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
                "com.norbefen.djdangdut.Audio347129.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes before returning, so the stored status is readable by the time
                // any following broadcast is received.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers must call setStatus() first. Null
     * filename or ID extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The static checks read the stored status, so they work from any context without a running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio347129_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = Audio347129_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving, because an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = Audio347129_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.norbefen.djdangdut.Audio347129.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text must match a PlaylistStatus constant name; Enum.valueOf throws
            // IllegalArgumentException otherwise. Renaming a constant therefore breaks statuses
            // already stored.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Only a loader that is still loading or buffering is told to stop, and never one that is
     * saving. A running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Klo status saving nda boleh distop
        if (status != PlaylistStatus.SAVING && loader != null) {
            // kondisi loader: masih loading || masih buffering -> stop!
            if (loader.isLoading() || loader.isSaving()) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        if (expander != null) {
            // expander masih jalan -> stop!
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time. CANCEL intents also
        // arrive here but match no branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails without touching any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result. The status is CANCELLED_LOADING even when
                    // a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers
                            // calling getLoadedPlaylist() get the new one.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status was set by loadPlaylist()
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is STALE, NOT_FOUND or ERROR_LOADING. If prepare() was cancelled or
                        // failed without an exception, it is still LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the playlist from an earlier LOAD or set call. Without one,
                // it fails at once with no ID in the broadcast.
                final Playlist basicPlaylist = Audio347129_PlaylistManager.loadedPlaylist; 
                if (basicPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basicPlaylistId = basicPlaylist.id;
                // All four resource IDs are expected. 0 is what an absent extra yields.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist(), which ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this intent ran skips expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylist.id);
                    return;
                }
                else if (basicPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is published before building, so a cancel or onDestroy()
                        // can reach it mid-build.
                        expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descrs = resources.getStringArray(descrResId);
                            final String[] types = resources.getStringArray(typesResId);
                            // Copy the basic playlist's properties to the expanded playlist
                            expander.creator = basicPlaylist.creator;
                            expander.image = basicPlaylist.image;
                            expander.description = basicPlaylist.description;
                            expander.category = basicPlaylist.category;
                            playlist = expander.expand(files, titles, descrs, types).build();
                        }
                    }
                }
                // The cancel check comes before the result check, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylistId);
                } else if (playlist != null) {
                    // EXPANDED is set before any save. A save then moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (basicPlaylist != null) {
                        // The callback receives the playlist as it was before expanding.
                        AudioService.onPlaylistExpanded(basicPlaylist);
                    }
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the basic one, so a later SAVE writes the
                        // expanded version.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basicPlaylistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist loadedPlaylist = Audio347129_PlaylistManager.loadedPlaylist; 
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }
    
    /**
     * Cancel is handled here on the main thread, because onHandleIntent() would only see it after
     * the running intent finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {        
        if (intent != null) {        	
            final String action = intent.getAction();
            if (ACTION_CANCEL_OPERATION.equals(action)) {
                // The flag stays set for the rest of this service instance, so later intents
                // already queued on it also report as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {                	
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy(), which stops what the flags above have not
                // already stopped.
                stopSelf();
            }            
        }
        // The intent, including CANCEL, is still queued for onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
    
}
