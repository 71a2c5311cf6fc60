/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can query progress through the static
 * isLoading, isSaving and isExpanding helpers without a service instance. A load reads a persisted
 * file with PlaylistLoader, rejects it if too old and stores it in the static currentPlaylist. An
 * expand builds a new playlist from string-array resources with PlaylistExpander, so it needs a
 * prior load or setCurrentPlaylist. A save writes currentPlaylist. Cancel requests arrive on the
 * main thread and set flags that the worker checks after each stage.
 */
package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.norbefen.djdangdut.Playlist.PlaylistExpander;
import com.norbefen.djdangdut.Playlist.PlaylistLoader;
import com.norbefen.djdangdut.Playlist.PlaylistLoader.LoadMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio347124_PlaylistManager extends IntentService {

    //region <Constants>

    // Intent Actions
    // ----------------------------------------------------------------------------------------
    final static String ACTION_PREFIX = "com.norbefen.djdangdut.Audio347124.PlaylistManager.";
    /**
     * Actions are matched with equals in onHandleIntent; ACTION_CANCEL is also checked in
     * onStartCommand, before the request is queued.
     */
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent Broadcast
    // ----------------------------------------------------------------------------------------
    final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Result actions sent through LocalBroadcastManager with CATEGORY_DEFAULT; receivers read the
     * EXTRA_STATUS, EXTRA_FILENAME and EXTRA_PLAYLIST_ID extras.
     */
    final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Intent Extras
    // ----------------------------------------------------------------------------------------
    private final static String EXTRA_PREFIX = "com.norbefen.djdangdut.PlaylistManager.extra.";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Request-only extras read in onHandleIntent; the resource id extras default to 0 when absent.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 3600 * 1000 = 86,400,000, which still fits in an int before it is widened to long.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 24hrs in millisec

    //Preferences
    private final static String PREFS_NAME = "com.norbefen.djdangdut.Audio347124.PlaylistManager";
    /**
     * Key under which setStatus stores the status name; readStatus turns it back into the enum
     * with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    //endregion

    //region <Fields>

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every loadPlaylist and savePlaylist call, so cancellation always reaches the
     * operation that is currently running.
     */
    private volatile PlaylistLoader store;

    /**
     * Created anew for each expand request; cancel and onDestroy stop it through this field.
     */
    private volatile PlaylistExpander expander;

    /**
     * Set by a cancel request; the load and expand paths check it before reporting success.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance between requests and can be read
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    //endregion

    //region <Initialization>

    public Audio347124_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio347124_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While the recorded status is SAVING the store is left running so the write is not cut
        // short; otherwise an active load or save is flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving()))
                store.mode = LoadMode.CANCELLED;
        }

        // The expander is cancelled whatever the status is.
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();

        super.onDestroy();
    }

    //endregion

    //region <IntentService Overrides>

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread, so a cancel takes effect while the worker is still busy
        // instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // The worker sees this flag once loadPlaylist returns, or before an expansion
                // starts.
                cancelled = true;

                if (store != null)
                    store.mode = LoadMode.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf() without a start id asks the service to stop even though other start
                // requests may still be pending.
                stopSelf();
            }
        }

        // Every intent, including a cancel, is still passed to super and queued for
        // onHandleIntent; a cancel matches no branch there.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Stored first so that isLoading reports true for the whole time the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename gives ERROR_LOADING and an error broadcast without
                // touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null for stale, missing, unreadable, failed or cancelled files; the
                // recorded status tells these apart.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Handle cancelled operation
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Checked after loading, so a cancel that arrives mid-load discards even a
                    // playlist that loaded successfully.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Handle undefined playlist
                if (playlist == null) {
                    // EXTRA_STATUS carries whatever loadPlaylist recorded, for example STALE or
                    // NOT_FOUND, so receivers can decide whether to reload.
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent2);

                    return;
                }

                // Handle normal operation
                if (playlist != null) {
                    // At this point loadPlaylist has already set FRESH.
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers can fetch the playlist with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    intent3.putExtra(EXTRA_FILENAME, filename);
                    intent3.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(intent3);
                }

                return;

            } // END LOADING


            if (ACTION_EXPAND.equals(action)) {

                // Expansion works on currentPlaylist, so it needs a prior load or
                // setCurrentPlaylist; otherwise it reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // Ids of string-array resources, one per track field, supplied by the requester.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off here; a null filename passes this test and
                // is then rejected by savePlaylist with ERROR_SAVING.
                boolean hasFilename = !"".equals(filename);
                final boolean saveAfterExpanding = hasFilename
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);       // only save if there is a target filename

                final Playlist expandedPlaylist;

                // A cancel that arrived earlier stops the request before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                }
                else {
                    if (playlist != null) {

                        // Get playlist resources
                        final Resources res = getResources();
                        if (res != null) {

                            // The expander copies the loaded playlist's id, name and metadata, so
                            // the expanded playlist keeps its identity.
                            expander = new PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                // All four arrays are read before expansion and handed to expand
                                // together.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.creator = playlist.creator;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else expandedPlaylist = null;

                        } else expandedPlaylist = null;

                    } else expandedPlaylist = null;
                }

                // Handle cancelled operation
                if (expander != null && expander.isCancelled()) {
                    // Checked after expand returns, because a cancel during expansion still lets
                    // expand produce a result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Handle normal operation
                setStatus(PlaylistStatus.EXPANDED);

                // Share the Playlist with the AudioService
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    Intent intent4 = new Intent();
                    intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent4.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes
                    // the expanded version.
                    currentPlaylist = expandedPlaylist;
                    intent4.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(intent4);
                }

                // The save runs after the EXPANDED broadcast and sends its own SAVED or error
                // broadcast.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);

                return;

            } // END EXPANDING


            if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                return;

            } // END SAVING

        }
    }

    //endregion

    //region <Methods>

    //region <Actions>

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, handled by the ACTION_LOAD branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio347124_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip its age test, because that test requires a
        // positive limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // load persisted data, regardless of age

        return intent;
    }

    //endregion


    //region <Helpers>

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Attempts to load the playlist from persisted storage.
     * <p/>
     * If maxAgeMillisecs is positive and the persisted playlist is older than that,
     * null is returned; otherwise the playlist is returned regardless of age.
     *
     * @param filename  Name of the playlist file in persisted storage
     * @param maxAgeMillisecs  Maximum accepted age; 0 or less accepts any age
     * @return Playlist instance or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Create a new load operation instance
        store = new PlaylistLoader();
        if (store == null)
            return null;

        Playlist playlist = null;

        try {
            // The time is taken before reading the file, so time spent loading does not count
            // toward the age.
            final long nowMillisecs = System.currentTimeMillis();

            //----------------
            //  Try loading from persisted memory
            //----------------
            store.load(this, filename);
            // A cancelled or failed load returns null and leaves the status at LOADING.
            if (store.isCancelled() || store.hasFailed()) {
                return null;
            }

            // Calculate the age of the playlist from timestamp read from file
            long ageMillisecs = nowMillisecs - store.timestamp;

            // if the playlist is too old, and not running in fast load mode, indicate so with null result
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                // Example: with a limit of 86,400,000 and a timestamp written 30 hours ago, the
                // age is 108,000,000, so the result is STALE and null. A timestamp in the future
                // gives a negative age and is also stale.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Load playlist contents from persisted storage
            playlist = store.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // Share the Playlist with the AudioService
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // A missing file is not an error here: the status becomes NOT_FOUND and null is
            // returned.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Create a new save operation instance
        store = new PlaylistLoader(playlist);
        if (store == null)
            return;

        try {
            store.save(this, filename);
            // SAVED is recorded before the broadcast, so receivers that query the status see the
            // final state.
            setStatus(PlaylistStatus.SAVED);

            Intent intent5 = new Intent();
            intent5.setAction(BROADCAST_PLAYLIST_SAVED);
            intent5.addCategory(Intent.CATEGORY_DEFAULT);
            intent5.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent5);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which operation failed and how; filename and
     * playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also true during EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also true during EXPANDING, since an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // UNKNOWN if no status has been stored yet; valueOf throws IllegalArgumentException for a
        // stored name the enum does not contain.
        if (prefs != null && prefs.contains(KEY_STATUS))
            stat = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return stat;
    }

    //endregion


    //endregion

}
