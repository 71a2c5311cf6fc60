/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names start with
 * getActionPrefix(). Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context without a service instance. A loaded or expanded playlist is kept in the static
 * lastPlaylist, which EXPAND reads as its source and SAVE writes out, so both need an earlier load
 * or setLastPlaylist call. CANCEL is caught in onStartCommand on the main thread, where it sets
 * flags that the worker thread checks after each step.
 */
package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio347131_PlaylistManager extends IntentService {
    /**
     * Base for the action prefix and for the shared preferences file name PACKAGE +
     * ".PlaylistManager", so the service and the static status checks read the same file.
     */
    static final String PACKAGE = "com.norbefen.djdangdut.Audio347131";
    private android.support.v4.content.LocalBroadcastManager broadcastManager; // Sends the broadcasts of this service.
    /**
     * onDestroy reads this on the main thread while onHandleIntent changes it on the worker
     * thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // The status of the most recent operation.
    /**
     * Each load or save puts a new instance here, and onStartCommand and onDestroy read it from
     * the main thread to cancel the current one.
     */
    private volatile Playlist.PlaylistLoader loader; // The loader used to load or save the most recent playlist.
    /**
     * Each expand puts a new instance here; LOAD also checks its cancelled state, so a cancelled
     * earlier expander affects later loads.
     */
    private volatile Playlist.PlaylistExpander expander; // The expander used to expand the most recent playlist.
    /**
     * Static so it outlives the service instance, which an IntentService stops once its queue is
     * empty; getLastPlaylist and setLastPlaylist share it with other code.
     */
    private static Playlist lastPlaylist; // The most recently loaded or expanded playlist.
    /**
     * Set on the main thread by CANCEL and read by onHandleIntent between steps.
     */
    private volatile boolean cancelled; // True if we have been signaled to cancel the current operation.

    public Audio347131_PlaylistManager() {
        super("Audio347131_PlaylistManager");
    }

    /**
     * For example, the load action becomes
     * com.norbefen.djdangdut.Audio347131.PlaylistManager.action.LOAD; every action and broadcast
     * name is built this way, while the Extra keys carry their own full names.
     */
    public static String getActionPrefix() {
        return PACKAGE + ".PlaylistManager.";
    }

    /**
     * Targets this class explicitly; the max age of 0 turns off the freshness check in
     * loadPlaylist, whereas an intent without that extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio347131_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, fileName);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, (long)(0));
        return intent;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use, without loading it
     * from a file.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    // Actions handled by this service, appended to the action prefix.

    interface Action {
        static final String LOAD = "action.LOAD"; // Load the playlist from the given file.
        static final String EXPAND = "action.EXPAND"; // Expand the most recent playlist.
        static final String SAVE = "action.SAVE"; // Save the most recent playlist.
        static final String CANCEL = "action.CANCEL"; // Cancel the current operation.
    }

    // Broadcast actions sent by this service, appended to the action prefix.

    interface Broadcast {
        static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED"; // Playlist was loaded.
        static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED"; // Playlist was not loaded.
        static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED"; // Playlist was expanded.
        static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED"; // Playlist was saved.
        static final String ERROR = "broadcast.ERROR"; // An operation failed or was cancelled.
    }

    // Extra parameters accepted by this service and attached to its broadcasts.

    interface Extra {
        static final String STATUS = "com.norbefen.djdangdut.PlaylistManager.extra.STATUS"; // (Broadcasted) The status of the finished operation
        static final String FILES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID"; // String array resource of the track files.
        static final String TITLES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID"; // String array resource of the track titles.
        static final String DESCRIPTIONS_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // String array resource of the track descriptions.
        static final String TRACK_TYPES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // String array resource of the track types.
        static final String SAVE_AFTER_EXPANDING = "com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Save playlist after expanding.
        static final String MAX_AGE_MILLISECS = "com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Maximum age of the loaded playlist, 0 for any age.
        static final String FILENAME = "com.norbefen.djdangdut.PlaylistManager.extra.FILENAME"; // (Required) Filename when loading or saving playlist.
        static final String PLAYLIST_ID = "com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID"; // (Broadcasted) Unique ID of the playlist that was loaded or expanded.
    }

    /**
     * commit blocks until the value is written, so a getStatus call made right after sees it; the
     * field copy feeds broadcastError and onDestroy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PACKAGE + ".PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Wraps the playlist in a new loader and writes it to fileName; on success it broadcasts
     * PLAYLIST_SAVED with the filename and returns. A null playlist, a null or empty name, or an
     * IOException ends in ERROR_SAVING and an error broadcast; playlistId stays null here, so that
     * broadcast carries no playlist ID.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        String playlistId = null;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any earlier one in the field, so a CANCEL or onDestroy from
            // now on targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + Broadcast.PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Extra.FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, playlistId);
    }

    // Generic error broadcast.
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller sets the failure status first; the filename and
        // ID extras are left out when null.
        intent.putExtra(Extra.STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Extra.FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE + ".PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts both here and in isSaving, so both checks return true during an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it has to be set before any
        // intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished loading, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        // Only a running or pending expander is cancelled; a finished one is left as it is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Loads a playlist from the given filename.
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // This local shadows the field and stays null on success and on a cancelled or failed
            // load, so setStatus below runs only for the three failure kinds.
            PlaylistStatus status = null;
            try {
                // The time is taken before the load starts, so age is measured from the start of
                // loading.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) // Skip if the load was cancelled or failed.
                {
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 3,600,000 ms before now, age is
                    // 3,600,000 and the playlist is used. A timestamp after now gives a negative
                    // age, which counts as STALE. A maxAge of 0 or less accepts any age.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        status = PlaylistStatus.STALE;
                    }
                }
            }
            catch(FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + Action.CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation under
                // its own conditions.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String playlistId = null;
            if ((getActionPrefix() + Action.LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Extra.FILENAME);
                // When the extra is absent the default is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0 instead.
                long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // The load counts as cancelled if the service flag is set, if the loader
                    // reports cancellation, or if an expander left from an earlier expand does.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Playlist was loaded successfully.
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + Broadcast.PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is replaced only on success, so a failed load
                                // leaves the previous playlist available to EXPAND and SAVE.
                                lastPlaylist = playlist;
                                broadcast.putExtra(Extra.FILENAME, fileName);
                                broadcast.putExtra(Extra.PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Playlist was not loaded; the status tells why.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + Broadcast.PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the field, which holds what loadPlaylist recorded (STALE,
                            // NOT_FOUND or ERROR_LOADING), or is still LOADING when the loader
                            // failed without throwing.
                            broadcast.putExtra(Extra.STATUS, status.name());
                            broadcast.putExtra(Extra.FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Load was cancelled before it finished.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, playlistId);
                    }
                }
                else {
                    // Cannot load playlist from a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, playlistId);
                }
            }
            else if ((getActionPrefix() + Action.EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works on one playlist even
                // if setLastPlaylist replaces it meanwhile.
                Playlist original = lastPlaylist;
                if (original != null) {
                    playlistId = original.id;
                    // Each id must name a string array resource, and a missing extra reads as 0;
                    // the four arrays go to expand() in the order files, titles, descriptions,
                    // track types.
                    final int fileId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titleId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descriptionId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(Extra.FILENAME);
                    // An empty filename turns the save off even when the flag is set.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                    }
                    else if (original != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the original's id and name and copies its
                            // description, creator, category and image before the track arrays are
                            // added.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(fileId);
                                final String[] titles = resources.getStringArray(titleId);
                                final String[] descriptions = resources.getStringArray(descriptionId);
                                final String[] trackTypes = resources.getStringArray(trackTypeId);
                                expander.description = original.description;
                                expander.creator = original.creator;
                                expander.category = original.category;
                                expander.image = original.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation was already reported above.
                    }
                    else if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the original playlist, while lastPlaylist and the
                            // broadcast ID below come from the expanded one.
                            AudioService.onPlaylistExpanded(original);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + Broadcast.PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on, a later SAVE or EXPAND works on the expanded
                                // playlist.
                                lastPlaylist = playlist;
                                broadcast.putExtra(Extra.PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Save it right away if we were asked to save it.
                            // The completion broadcast from savePlaylist will let anyone waiting know we're done.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + Action.SAVE).equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; if lastPlaylist is
                // null, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(Extra.FILENAME);
                savePlaylist(lastPlaylist, fileName);
            }
            else if ((getActionPrefix() + Action.CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
