package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent in turn on one worker thread, so a load, expand or save never overlaps another.
 * Only onStartCommand and onDestroy touch the volatile fields from the main thread while one is
 * running. Status also goes into shared preferences so the static isLoading, isSaving and
 * isExpanding work from any context.
 */
public class Audio347134_PlaylistManager extends IntentService {

    /**
     * This prefix is prepended to the actions and broadcasts handled or sent by
     * PlaylistManager.
     */
    private static final String PREFIX = "com.norbefen.djdangdut.Audio347134.PlaylistManager.";

    // Shared preferences file for status
    private static final String PREFS_NAME = "com.norbefen.djdangdut.Audio347134.PlaylistManager";

    /**
     * Default age after which a playlist should be considered to be 'stale' (24 hours)
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Action and extras for loading playlist
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Same key string as EXTRA_SAVE_FILENAME, so the load filename, the save filename and the
     * filename in result broadcasts all travel in one extra.
     */
    private static final String EXTRA_FILENAME = "com.norbefen.djdangdut.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Action for cancelling load, expand and save, and extras for the playlist ID
     * and for saving after expanding
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Action and extras for expanding playlist
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Action and extras for saving playlist.  The current playlist is saved to the
     * specified file.
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Has the same value as EXTRA_FILENAME; changing either one separates the save filename from
     * the filename that broadcasts carry.
     */
    private static final String EXTRA_SAVE_FILENAME = "com.norbefen.djdangdut.PlaylistManager.extra.FILENAME";

    /**
     * Broadcast actions sent to clients.
     */
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Loader used for loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcast manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Cancelled flag.
     */
    private volatile boolean cancelled;

    /**
     * Creates a PlaylistManager.
     */
    public Audio347134_PlaylistManager() {
        // Name of the worker thread that runs onHandleIntent.
        super("Audio347134_PlaylistManager");
    }

    /**
     * Creates intent that will trigger playlist to be loaded asynchronously.
     * @param context Context.
     * @param filename Filename of playlist.
     * @return An Intent that can be used to call this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio347134_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent accepts a file of any age. The 24-hour default applies only when the extra
        // is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The prefix used for the actions of this component.
     * @return Prefix for this component.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set current playlist.
     * @param playlist Playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance, which IntentService stops once
        // its queue is empty. It is shared with getCurrentPlaylist callers.
        currentPlaylist = playlist;
    }

    /**
     * Saves specified playlist to a file.
     *
     * @param playlist Playlist to save.
     * @param filename Filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Error if filename not specified or no playlist in memory to save
        if (playlist == null || filename == null || "".equals(filename)) {
            // Status is set before broadcastError because the error broadcast reports this.status.
            // A null filename is simply left out of that broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Create loader
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {

                try {
                    // Save playlist to the file specified
                    this.loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls isSaving
                    // already gets false.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast result
                    Intent iv = new Intent();
                    iv.setAction(ACTION_PLAYLIST_SAVED);
                    iv.addCategory(Intent.CATEGORY_DEFAULT);
                    iv.putExtra(EXTRA_FILENAME, filename);
                    // broadcastManager is assigned in onCreate, which always runs before any
                    // onHandleIntent call.
                    this.broadcastManager.sendBroadcast(iv);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets status and update service's status and corresponding shared preference.
     * @param status Status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcastError and onDestroy in this instance; the preference serves
        // the static getters, which have no instance.
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                // Key must match the one getStatus reads; the stored value is the enum constant's
                // name.
                ed.putString("STATUS", status.name());
                // commit blocks until the value is on disk. Every caller runs on the worker
                // thread, so that wait stays off the main thread.
                ed.commit();
            }
        }
    }

    /**
     * Load playlist.  This method is only called if the intent arrives from ACTION_LOAD.
     * @param filename Filename for playlist.
     * @param maxAgeMillis Maximum age for stale playlist.
     * @return Playlist loaded, or null if not found, stale or otherwise not completed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Create loader instance
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Get current time so we can tell if loaded playlist is stale
                long now = System.currentTimeMillis();

                // Get playlist from file
                this.loader.load(this, filename);

                // If loading failed or cancelled, return
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // Returns without setting a status. A failed but uncancelled load therefore
                    // reaches the not-loaded broadcast with status still LOADING.
                    return null;
                }

                // Completed loading
                long age = now - this.loader.timestamp;
                // now is taken before load, so time spent loading is not counted in the age. A
                // timestamp later than now (negative age) is stale too. Example: maxAgeMillis
                // 86,400,000 and a file stamped 25 hours before now give age 90,000,000, so STALE
                // and null. A max age of 0 or less skips the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Only a fresh playlist reaches getPlaylist and AudioService; a stale one is
                    // dropped here.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the loaded broadcast, which
                    // onHandleIntent sends after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay ahead of the
                // general one to map a missing file to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return playlist found (or null if not found or otherwise not completed)
        return playlist;
    }

    /**
     * Reads the persisted status, so it answers without a running service instance and reports
     * whatever status was last written.
     */
    static boolean isExpanding(ContextWrapper serviceProbeContext) {
        return getStatus(serviceProbeContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Get current playlist.
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Broadcasts an error.  Includes status code with results.
     * @param filename Filename (for informational purposes).
     * @param playlistId Identifier for playlist targeted.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent iv = new Intent();
        iv.setAction(ACTION_ERROR);
        iv.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from this status, so every caller sets the status first.
        iv.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            iv.putExtra(EXTRA_FILENAME, filename);
        }
        // Add playlist ID passed in (e.g. if expanding)
        if (playlistId != null) {
            iv.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(iv);
    }

    static boolean isLoading(ContextWrapper serviceProbeContext) {
        PlaylistStatus status = getStatus(serviceProbeContext);
        // EXPANDING counts as loading here and also as saving in isSaving; an expand can finish
        // with savePlaylist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper serviceProbeContext) {
        PlaylistStatus status = getStatus(serviceProbeContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get status as stored in shared preferences.
     * @return Status.
     */
    private static PlaylistStatus getStatus(ContextWrapper serviceProbeContext) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the stored status from preferences
        SharedPreferences sp = serviceProbeContext.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a name that is not a current
                // PlaylistStatus constant. Renaming a constant therefore breaks reading a status
                // stored under the old name.
                status = PlaylistStatus.valueOf(sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Initializes service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; every send path runs from onHandleIntent, after
        // onCreate.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Terminates loading, expanding or saving when manager is finished.
     */
    @Override
    public void onDestroy() {

        // If this service is being interrupted, ensure any current operation is aborted.
        // Saving is not aborted.
        if (this.status != PlaylistStatus.SAVING) {
            // Keyed on the service status rather than on loader.isSaving(); onHandleIntent stores
            // SAVING before savePlaylist starts.
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }

        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                // A pending expander is cancelled as well as a running one.
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles loading, expanding or saving playlist, depending on the action specified.
     * @param intent Intent containing action and parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            // Loading
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is DEFAULT_MAX_AGE_MILLIS, 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    // cancelled may be set by onStartCommand while this runs and is checked only
                    // afterwards. Nothing here resets it, so it also marks later loads in the same
                    // instance as cancelled.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Only report the result if nothing was cancelled
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast load
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else {
                            // Broadcast failure (including stale playlist status)
                            Intent iv = new Intent();
                            // The status extra lets receivers tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            iv.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            iv.addCategory(Intent.CATEGORY_DEFAULT);
                            iv.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            iv.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(iv);
                        }
                    }
                    else {
                        // Task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // Expanding
            else if (ACTION_EXPAND.equals(action)) {
                // Stored before currentPlaylist is checked, so isLoading and isSaving report true
                // for the whole expand.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, because broadcastPlaylistExpanded replaces
                // currentPlaylist later in this branch.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Taken before expanding, so error broadcasts name the playlist that was
                    // targeted.
                    final String playlistId = playlist.id;
                    // Each of the four resource ids defaults to 0 when absent. 0 is never a valid
                    // resource id, so getStringArray throws Resources.NotFoundException unless all
                    // four are supplied.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                    // An empty save filename turns saving off. A missing (null) one does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist exPlaylist;
                    Resources res;

                    if (this.cancelled) {
                        // Early termination, because cancelled before expanding started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        exPlaylist = null;
                    }
                    else if ((res = getResources()) == null) {
                        exPlaylist = null;
                    }
                    else {
                        // Replaces any expander from an earlier intent, so onStartCommand and
                        // onDestroy cancel this one.
                        this.expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (this.expander != null) {

                            // Get arrays defined in resources
                            final String[] filesArray = res.getStringArray(filesId);
                            final String[] titlesArray = res.getStringArray(titlesId);
                            final String[] descriptionsArray = res.getStringArray(descriptionsId);
                            final String[] trackTypesArray = res.getStringArray(trackTypesId);

                            // Set up expander and expand playlist
                            this.expander.creator = playlist.creator;
                            this.expander.description = playlist.description;
                            this.expander.category = playlist.category;
                            this.expander.image = playlist.image;
                            exPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                        else {
                            exPlaylist = null;
                        }
                    }
                    // Cancellation is checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (exPlaylist != null) {
                        // If a save follows, status moves on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast expanded playlist
                        broadcastPlaylistExpanded(exPlaylist);
                        // Save playlist
                        if (saveAfterExpanding) {
                            // Saves exPlaylist, which broadcastPlaylistExpanded has just made
                            // currentPlaylist.
                            savePlaylist(exPlaylist, filename);
                        }
                    }
                    else if (!this.cancelled) {
                        // Reached when getResources is null or the expander yields no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist is current, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Saving
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or an empty or missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_SAVE_FILENAME));
            }

            // Cancelling
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Broadcast expanded playlist info.
     * @param expPlaylist Expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist expPlaylist) {
        // Broadcast expanded playlist
        if (expPlaylist != null) {
            Intent iv = new Intent();
            iv.setAction(ACTION_PLAYLIST_EXPANDED);
            iv.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so a receiver calling getCurrentPlaylist already gets the
            // expanded playlist.
            currentPlaylist = expPlaylist;
            iv.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
            this.broadcastManager.sendBroadcast(iv);
        }
    }

    /**
     * Broadcast loaded playlist info.
     * @param loaded Playlist that was loaded.
     * @param filename Playlist filename.
     */
    private void broadcastPlaylistLoaded(Playlist loaded, String filename) {
        // Broadcast playlist
        if (loaded != null) {
            Intent iv = new Intent();
            iv.setAction(ACTION_PLAYLIST_LOADED);
            iv.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as for expanding: the loaded playlist is current before receivers hear of
            // it.
            currentPlaylist = loaded;
            iv.putExtra(EXTRA_FILENAME, filename);
            iv.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            this.broadcastManager.sendBroadcast(iv);
        }
    }

    /**
     * Process start command.
     * @param intent Intent with command.
     * @param flags Flags.
     * @param startId Start identifier for command.
     * @return Status.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If not null, check if cancel special case applies
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued. CANCEL therefore
            // reaches a load or expand already running on the worker thread instead of waiting
            // behind it.
            this.cancelled = true;
            // If any thread is running, cancel it
            if (this.loader != null) {
                // Set regardless of status; unlike onDestroy, this also cancels a loader that is
                // saving.
                this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stop service immediately if it's been called with this intent
            stopSelf();
        }
        // CANCEL is queued like any other intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
