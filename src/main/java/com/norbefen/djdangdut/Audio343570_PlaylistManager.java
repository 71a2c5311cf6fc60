/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from action strings under ACTION_BASE and reading extras under EXTRA_BASE.
 * onHandleIntent dispatches each action: loading goes through loadPlaylist and PlaylistLoader,
 * expanding builds a new playlist from four string-array resources through PlaylistExpander, and
 * saving writes the current playlist through savePlaylist. Each step is recorded by setStatus,
 * both in a volatile field and in a private SharedPreferences file, so the static isLoading,
 * isSaving and isExpanding checks can read it from any context. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist. A CANCEL
 * intent is acted on in onStartCommand, on the calling thread, so it can flag work already running
 * on the worker.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio343570_PlaylistManager extends IntentService {
    /**
     * Actions and extras use different prefixes, so an extra key must always be built from
     * EXTRA_BASE and an action from ACTION_BASE, or lookups will not match.
     */
    private static final String ACTION_BASE = "com.norbefen.djdangdut.Audio343570.PlaylistManager.";
    private static final String EXTRA_BASE = "com.norbefen.djdangdut.PlaylistManager.";

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of the file's age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_BASE + "action.LOAD", null, context, Audio343570_PlaylistManager.class);
        intent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the age check; an intent without this extra gets
        // 24 hours instead.
        intent.putExtra(EXTRA_BASE + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The first three fields are volatile because onStartCommand writes them on the calling thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio343570_PlaylistManager() {
        super("Audio343570_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load finished, did not fail and is fresh enough; otherwise
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at the caller's LOADING
     * if the loader was cancelled or failed. Example: max age 86,400,000 ms and a file stamped
     * 90,000,000 ms before the request gives STALE. A timestamp in the future gives a negative
     * age, which also counts as stale unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
    	loader = new PlaylistLoader();

        if (loader != null) {
            Playlist playlist = null;

            try {
				// Time is taken before loading, so age is measured from when the request began,
				// not after a slow read.
				final long nowMilliSeconds = System.currentTimeMillis();
				loader.load(this, filename);

            	if (!loader.isCancelled() && !loader.hasFailed()) {
                	final long ageMilliSeconds = nowMilliSeconds - loader.timestamp;

                	if (maxAgeMilliSeconds <= 0 || (ageMilliSeconds >= 0 && ageMilliSeconds <= maxAgeMilliSeconds)) {
                		playlist = loader.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is told here, before the caller checks for cancellation or
                		// broadcasts PLAYLIST_LOADED.
                		AudioService.onPlaylistLoaded(playlist);
                	} else {
                		setStatus(PlaylistStatus.STALE);
                	}
                }
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
        } else {
            return null;
        }
    }

    public static String getActionPrefix() {
    	return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING at once.
	 * An IOException is printed and also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	boolean errorSaving = true;

    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The save loader replaces the field, so onStartCommand and onDestroy act on this save
    		// rather than an earlier load.
    		loader = new PlaylistLoader(playlist);

    		if (loader == null) {
    			return;
    		}

    		try {
				loader.save(this, filename);
				errorSaving = false;
				setStatus(PlaylistStatus.SAVED);
        	    Intent intent = new Intent();
        	    intent.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
        	    intent.addCategory(Intent.CATEGORY_DEFAULT);
        	    intent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
        	    broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

    	if (errorSaving) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * commit writes synchronously, so the new status is visible to getStatus as soon as this
     * returns, even from another context.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		final SharedPreferences sharedPrefs = getSharedPreferences("com.norbefen.djdangdut.Audio343570.PlaylistManager", MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}

    /**
     * The current status name is always sent, so receivers can tell which failure it was; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_BASE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_BASE + "extra.STATUS", status.name());
        if (filename != null) intent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra(EXTRA_BASE + "extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading as well as expanding.
     */
    static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = wrapper.getSharedPreferences("com.norbefen.djdangdut.Audio343570.PlaylistManager", MODE_PRIVATE);

    	if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}

    	return status;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this instance, which is ready before any intent reaches
    	// onHandleIntent.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only while the status is not SAVING, so a save under way is left
        // to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
        	if (loader.isLoading() || loader.isSaving()) {
        		loader.mode = LoadMode.CANCELLED;
        	}
        }

    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}

    	super.onDestroy();
    }

    /**
     * @see android.app.IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_BASE + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_BASE + "extra.FILENAME");
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the default when the extra is absent.
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_BASE + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                // Any cancellation flag wins over a loaded playlist, so the result is dropped and
                // CANCELLED_LOADING is broadcast, although loadPlaylist may already have told
                // AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                } else if (playlist != null) {
					if (playlist != null) {
		            	final Intent newIntent = new Intent();
		            	newIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
		                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
		                newIntent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
		                newIntent.putExtra(EXTRA_BASE + "extra.PLAYLIST_ID", playlist.id);
		                broadcaster.sendBroadcast(newIntent);
					}
                } else {
	            	// The status sent is whatever loadPlaylist left, for example STALE or
	            	// NOT_FOUND.
	            	final Intent newIntent = new Intent();
	            	newIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
	                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                newIntent.putExtra(EXTRA_BASE + "extra.STATUS", status.name());
	                newIntent.putExtra(EXTRA_BASE + "extra.FILENAME", filename);
	                broadcaster.sendBroadcast(newIntent);
                }
            } else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the playlist left by an earlier load, expand or
            	// setCurrentPlaylist; with none, the outer else reports ERROR_EXPANDING with no
            	// ids.
            	final Playlist playlist = currentPlaylist;
            	Playlist newPlaylist = null;

            	if (playlist != null) {
            		final String playlistId = playlist.id;
            		// All four resource ids must be supplied: the default 0 is not a valid
            		// resource id, and getStringArray throws Resources.NotFoundException for it.
            		final int filesResId = intent.getIntExtra(EXTRA_BASE + "extra.FILES_RES_ID", 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_BASE + "extra.TITLES_RES_ID", 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID", 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_BASE + "extra.TRACK_TYPES_RES_ID", 0);
            		final String filename = intent.getStringExtra(EXTRA_BASE + "extra.FILENAME");
            		// Only an empty filename turns saving off. A null filename with the flag set
            		// still reaches savePlaylist, which then reports ERROR_SAVING.
            		final boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING", false);
                	boolean error = true;
                	// The flag is read once, so both checks below see the same value even if
                	// onStartCommand sets it in between.
                	final boolean cancelledBefore = cancelled;

                	if (cancelledBefore) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                	} else if (playlist != null) {
            			Resources resources = getResources();

            			if (resources != null) {
                			// Stored in the field so onStartCommand and onDestroy can cancel it
                			// while expand runs.
                			expander = new PlaylistExpander(playlist.id, playlist.name);
                			error = expander == null;

                			if (!error) {
                				final String[] audioResIds = resources.getStringArray(filesResId);
                				final String[] titleResIds = resources.getStringArray(titlesResId);
                				final String[] descriptionResIds = resources.getStringArray(descriptionsResId);
                				final String[] trackTypeResIds = resources.getStringArray(trackTypesResId);
                				// The new playlist takes its creator, description, image and
                				// category from the playlist being expanded.
                				expander.creator = playlist.creator;
                				expander.description = playlist.description;
                				expander.image = playlist.image;
                				expander.category = playlist.category;
                				newPlaylist = expander.expand(audioResIds, titleResIds, descriptionResIds, trackTypeResIds).build();
                			}
            			}
                	}

                	if (cancelledBefore) {
                		// The cancellation was already reported above.
                	} else if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
                	} else if (newPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the playlist that was expanded, before
                		// currentPlaylist is replaced below.
                		AudioService.onPlaylistExpanded(playlist);

        				if (newPlaylist != null) {
    		            	final Intent newIntent = new Intent();
    		            	newIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
    		                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		                currentPlaylist = newPlaylist;
    		                newIntent.putExtra(EXTRA_BASE + "extra.PLAYLIST_ID", newPlaylist.id);
    		                broadcaster.sendBroadcast(newIntent);
        				}

        				if (saveAfterwards) {
            				// Saving comes after the EXPANDED broadcast and sends its own SAVED or
            				// error broadcast.
            				savePlaylist(newPlaylist, filename);
        				}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
           } else if ((ACTION_BASE + "action.SAVE").equals(action)) {
	           	setStatus(PlaylistStatus.SAVING);
           		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_BASE + "extra.FILENAME"));
           } else if ((ACTION_BASE + "action.CANCEL").equals(action)) {
           	// cancelling is handled in onStartCommand
           }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the calling thread before the intent is queued, so it can stop a load or
		// expansion already running on the worker. stopSelf then leads to onDestroy, which checks
		// the loader and expander again.
		if (intent != null && (ACTION_BASE + "action.CANCEL").equals(intent.getAction())) {
        	cancelled = true;

        	if (loader != null) {
        		loader.mode = LoadMode.CANCELLED;
        	}

        	if (expander != null) {
        		expander.cancel();
        	}

        	stopSelf();
        }

		// super still queues the intent, including CANCEL, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
