/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a
 * volatile field and also commits it to private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding helpers can read it from any ContextWrapper. The loaded or expanded
 * playlist is kept in a static field, and EXPAND and SAVE act on that field, so a successful LOAD
 * or a call to setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand
 * on the main thread: it flags the worker and puts the loader and expander into their cancelled
 * state before stopping the service.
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
 * Manages loading, expanding & saving playlists in a background thread.
 */

public class Audio347125_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name below; it is the same string as KEY_PREFIX, while
     * EXTRA_PREFIX has a different middle part.
     */
    private static final String ACTION_PREFIX =
        "com.norbefen.djdangdut.Audio347125.PlaylistManager.";

    public static final String EXTRA_PREFIX =
        "com.norbefen.djdangdut.PlaylistManager.extra.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries playlist.id in the LOADED and EXPANDED broadcasts and in error broadcasts that have
     * an id.
     */
    public static final String KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Read only by EXPAND, and ignored when the filename extra is an empty string.
     */
    private static final String KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Last value passed to setStatus; onDestroy and the broadcast extras read this field, while
     * the static query methods read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * SharedPreferences key under which status.name() is stored; unlike the other keys it has no
     * prefix.
     */
    static final String KEY_STATUS = "STATUS";

    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // sent when a load attempt produced no playlist;
    // it carries the current status in EXTRA_STATUS
    private static final String ACTION_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Holds status.name() at the moment an error or not-loaded broadcast is sent, so receivers can
     * tell which step failed.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * This and the next three extras name string-array resources for EXPAND; each defaults to 0
     * when absent and goes straight to Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * A value of 0 or below turns off the staleness check in loadPlaylist; when the extra is
     * absent, LOAD uses its own default.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Volatile because onStartCommand sets its mode to CANCELLED on the main thread while the worker
     * thread is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast below can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Created on the worker thread by EXPAND and cancelled from the main thread in onStartCommand
     * or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * With its trailing dot removed, this names the SharedPreferences file; setStatus and
     * getStatus must derive the name the same way.
     */
    private static final String KEY_PREFIX = "com.norbefen.djdangdut.Audio347125.PlaylistManager.";

    public Audio347125_PlaylistManager() {
        // The name is given to IntentService for its worker thread.
        super("Audio347125_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service, ready for startService.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio347125_PlaylistManager.ACTION_LOAD, null, context,
            Audio347125_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // make sure playlist LOADs, no matter how stale it might be
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Set to true only by a CANCEL in onStartCommand and never cleared here; the service then
     * stops, and a new instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Returns the playlist, or null when the load is cancelled, fails, is stale, is not found or
     * hits an IOException; each case except cancel or failure records its own status. Only on
     * success is FRESH set and AudioService notified.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load starts, so the age is measured from when the request
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Status is left as the caller set it (LOADING), so the NOT_LOADED broadcast then
                // reports LOADING.
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                final long lastModified = loader.timestamp;
                final long elapsed = now - lastModified;
                // Example: maxAgeMillis 1000 with a timestamp 1500 ms old gives elapsed 1500 >
                // 1000, so STALE; a timestamp in the future gives elapsed < 0 and is also STALE.
                if ((maxAgeMillis > 0) && ((elapsed < 0) || (elapsed > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers set the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio347125_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast;
     * otherwise the playlist is wrapped in a loader and written, then a SAVED broadcast carries
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onStartCommand can cancel it; onDestroy leaves it alone while
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(ACTION_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, the static query methods on other
     * threads see the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
            getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(KEY_STATUS, status.name());
        editor.commit();
    }

    /**
     * Always includes the current status; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Yields UNKNOWN when no status has been stored yet; otherwise the stored enum name is parsed
     * back with valueOf.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not put into CANCELLED mode while the status is SAVING.
        if (status != PlaylistStatus.SAVING) if ((loader != null) &&
            ((loader.isLoading() || (loader.isSaving())))) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        // The expander is cancelled only if it is still running or pending.
        if ((expander != null) && ((expander.isRunning() || expander.isPending()))) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoading is true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the loader and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so even a loaded playlist is dropped; a
                    // cancelled expander left from an earlier EXPAND also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast the loaded playlist's id
                        if (playlist != null) {
                            final Intent intentLoadedBroadcast = new Intent();
                            intentLoadedBroadcast.setAction(ACTION_LOADED);
                            intentLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            intentLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentLoadedBroadcast.putExtra(KEY_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentLoadedBroadcast);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and cancelled or failed loads;
                        // receivers tell them apart by EXTRA_STATUS.
                        final Intent notLoadedBroadcastIntent = new Intent();
                        notLoadedBroadcastIntent.setAction(ACTION_NOT_LOADED);
                        notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // EXPAND works on whatever playlist the last LOAD or setCurrentPlaylist left.
                final Playlist playlist = Audio347125_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Because "".equals(null) is false, a null filename still lets this be true,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    // Returns at once after reporting CANCELLED_EXPANDING, without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist so the built
                                // playlist keeps it; the four arrays supply the tracks.
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist here, while currentPlaylist is
                        // replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent intentExpandedBroadcast = new Intent();
                            intentExpandedBroadcast.setAction(ACTION_EXPANDED);
                            intentExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers read the expanded
                            // playlist.
                            Audio347125_PlaylistManager.currentPlaylist = expandedPlaylist;
                            // broadcast the expanded playlist's id
                            intentExpandedBroadcast.putExtra(KEY_PLAYLIST_ID,
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpandedBroadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio347125_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current playlist under the given filename; savePlaylist handles a null
                // playlist or filename.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping leads to onDestroy, which cancels any loader or expander still busy.
            stopSelf();
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
