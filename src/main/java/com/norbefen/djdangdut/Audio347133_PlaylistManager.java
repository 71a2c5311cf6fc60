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
 * Helper methods and smarts for handling compound asynchronous playlist
 * operations, especially loading/saving (which may involve de-serializing or
 * serializing playlists) and expanding (which builds the playlist from
 * string array resources).
 * 
 */
public class Audio347133_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use this form, while extras are built from PACKAGE_PREFIX, which
	 * lacks the "Audio347133." part, so the two kinds of key differ.
	 */
	private static final String ACTION_PREFIX =
		"com.norbefen.djdangdut.Audio347133.PlaylistManager.";
	
	private static final String PACKAGE_PREFIX =
		"com.norbefen.djdangdut.PlaylistManager.";
	
	// Public actions
	
	/**
	 * Load the playlist. Requires
	 * {@link Audio347133_PlaylistManager#EXTRA_FILENAME}. Optionally accepts
	 * {@link Audio347133_PlaylistManager#EXTRA_MAX_PLAYLIST_AGE_MILLISECS}, which defaults to
	 * {@link Audio347133_PlaylistManager#DEFAULT_MAX_PLAYLIST_AGE_MILLISECS} if not present.
	 */
	public static final String ACTION_LOAD = "com.norbefen.djdangdut.Audio347133.PlaylistManager.action.LOAD";
	
	/**
	 * Expand the playlist. Requires
	 * {@link Audio347133_PlaylistManager#EXTRA_FILES_RES_ID},
	 * {@link Audio347133_PlaylistManager#EXTRA_TITLES_RES_ID},
	 * {@link Audio347133_PlaylistManager#EXTRA_DESCRIPTIONS_RES_ID}, and
	 * {@link Audio347133_PlaylistManager#EXTRA_TRACK_TYPES_RES_ID}, all of which use
	 * zero as an undefined default value. Optionally accepts
	 * {@link Audio347133_PlaylistManager#EXTRA_FILENAME} and
	 * {@link Audio347133_PlaylistManager#EXTRA_SAVE_AFTER_EXPANDING}. If
	 * the latter is present and set to true, then the expanded playlist will
	 * be saved under the given filename after expanding.
	 */
	public static final String ACTION_EXPAND = "com.norbefen.djdangdut.Audio347133.PlaylistManager.action.EXPAND";
	
	/**
	 * Save the playlist. Requires
	 * {@link Audio347133_PlaylistManager#EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE = "com.norbefen.djdangdut.Audio347133.PlaylistManager.action.SAVE";
	
	/**
	 * Cancel a load, expand or save operation.
	 */
	public static final String ACTION_CANCEL = "com.norbefen.djdangdut.Audio347133.PlaylistManager.action.CANCEL";
	
	// Public broadcasts
	
	/** Sent if load operation completes with a playlist. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Sent if load operation completes without a playlist. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Sent if playlist expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent if playlist saved on its own or as part of an expand operation
	 * and with no error.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent if a load, expand or save operation fails or is cancelled.
	 */
	public static final String BROADCAST_ERROR = "com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.ERROR";

	// Public extras
	
	/**
	 * [String] Filename of the playlist to load from or save to.
	 */
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
	
	/** Maximum playlist age in milliseconds. */
	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** [long] Default maximum playlist age in milliseconds. */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * [boolean] Only available with {@link
	 * Audio347133_PlaylistManager#ACTION_EXPAND}. See {@link
	 * Audio347133_PlaylistManager#ACTION_EXPAND} for description. Defaults to false.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/** [String] Name of the current status. */
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + "extra.STATUS";
	
	/**
	 * [String] Id of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
	
	/** [int] Resource Id of the playlist expansion files array. */
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
	
	/** [int] Resource Id of the playlist expansion titles array. */
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
	
	/** [int] Resource Id of the playlist expansion descriptions array. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/** [int] Resource Id of the playlist expansion track types array. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** Volatile for thread-safety. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Volatile for thread-safety. */
	private volatile Playlist.PlaylistExpander expander;

	/** Volatile for thread-safety. */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/** The current playlist. */
	private static Playlist currentPlaylist;

	/** Status, initially unknown. Persisted in {@link SharedPreferences}. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the current playlist outlives any one service instance and is shared with other
	 * classes in the package.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Audio347133_PlaylistManager() {
		super("Audio347133_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// Intent builders
	
	/**
	 * Create an intent to load a playlist.
	 * 
	 * @param appContext		// context the intent is created with
	 * @param filename			// filename pass to {@link Audio347133_PlaylistManager#EXTRA_FILENAME}
	 * @return intent			// the intent
	 */
	static Intent createLoadIntent(
		final Context appContext,
		final String filename
	) {
		final Intent intent = new Intent(
			ACTION_LOAD,
			null,
			appContext,
			Audio347133_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the playlist age check
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a playlist for use in the application, unless it is older than
	 * the given maximum age.
	 * 
	 * @param filename			// filename to load from
	 * @param maxAgeMillis		// maximum playlist age in milliseconds (zero or less for no limit)
	 * @return					// the playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillis
	) {
		Playlist playlist = null;
		
		// Load the playlist: timestamped result

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				
				// Time is taken before opening, so the age is measured from when the load began.
				final long currentTimeMilliseconds = System.currentTimeMillis();
				
				loader.load(this, filename);
				// Returns null with no status change, so the status stays as the caller set it
				// (LOADING).
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				if (maxAgeMillis > 0) {
				
					final long timeSinceSerialized =
						currentTimeMilliseconds - loader.timestamp;
					// A negative age means the stored timestamp is later than now, and is treated
					// as stale too. With the default 86400000 ms (24 hours), a playlist serialized
					// 90000000 ms ago is stale.
					if (timeSinceSerialized < 0 || timeSinceSerialized > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
				}
								
				// Only deserialized after the age check, so stale files are never fully loaded.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
				
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and must be caught first to
				// report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Save a playlist under the filename if playlist and filename valid,
	 * otherwise raise an error. In the case of an error then also broadcast
	 * the error. In the case of success, also broadcast the playlist saved
	 * with the filename.
	 * 
	 * @param p					// playlist to save
	 * @param filename			// filename to save to
	 */
	private void savePlaylist(
		final Playlist p,
		final String filename
	) {
		// Check input parameters: playlist valid and filename not blank?
		
		if (	p == null ||
				filename == null ||
				"".equals(filename)
		) {
			// Status is set before broadcastError because the error broadcast copies the status
			// field into EXTRA_STATUS; the same order holds at every error path below.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Persisted before writing so isSavingOrExpanding reports it, and so onDestroy leaves this
		// save's loader alone.
		setStatus(PlaylistStatus.SAVING);
		
		// Save the playlist: flag status
		
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs =
			getSharedPreferences("com.norbefen.djdangdut.Audio347133.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called after this returns sees the
				// new value; the prefs file name must match the one in readStatus.
				editor.commit();
			}
		}
	}

	private void broadcastError(
		final String filename,
		final String playlistId
	) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/** Can be called after sending an intent. */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		// Reads the persisted status, so it works without a running service instance and reflects
		// the last status written.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/** Can be called after sending an intent. */
	static boolean isSavingOrExpanding(final ContextWrapper contxtWrapper) {
		final PlaylistStatus status = readStatus(contxtWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		
		// Read status from shared prefs
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.
			getSharedPreferences("com.norbefen.djdangdut.Audio347133.PlaylistManager", MODE_PRIVATE);
	
		if (	prefs != null &&
				prefs.contains("STATUS")
		) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, so renaming a constant affects values already persisted.
			status =
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	// Overrides IntentService
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	/**
	 * A loader is left running while status is SAVING so a save in progress can finish; a load is
	 * cancelled through its loadMode, and a running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// Check for active loader/saver
		
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isLoading() || loader.isSaving())
		) {
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		
		// Check for active expander
		
		if (	expander != null &&
				(expander.isRunning() || expander.isPending())
		) {
			expander.cancel();
		}
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
				
		// Check intent for null
		
		if (intent == null) {
			return;
		}
		
		// Handle start action
		
		final String startAction = intent.getAction();
		if (ACTION_LOAD.equals(startAction)) {
			
			// Flag loading status
			
			setStatus(PlaylistStatus.LOADING);
			
			// Load the playlist

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent; createLoadIntent always sends zero,
			// which turns the check off.
			final long maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
				DEFAULT_MAX_PLAYLIST_AGE_MILLISECS
			);

			// Check filename provided

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
				
			// cancelled is only set by a cancel and is not reset in this class, so after one
			// cancel every later load in the same service instance reports CANCELLED_LOADING.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Broadcast playlist if not cancelled else broadcast playlist not
			// loaded
			
			if (	cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
			) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			} else if (playlist == null) {
				
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				
			} else {
				
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Remember the playlist

					setCurrentPlaylist(playlist);
					
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			
		} else if (ACTION_EXPAND.equals(startAction)) {
			
			// Flag expanding status
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expand the playlist
			
			final Playlist playlist = currentPlaylist;
			// Expanding works on the current playlist, so a load or earlier expand must have set
			// it.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			
			// All four ids must name string-array resources; the zero default is not a valid
			// resource id.
			final int filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);

			// An empty filename turns saving off, but a missing (null) filename does not:
			// savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
			final boolean saveAfterExpanding =
				!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
				
			} else if (playlist == null) {
				
				// No playlist provided to expand!
				
			} else {
			
				// Expand playlist

				final Resources resources = getResources();
				if (resources != null) {
					
					// Stored in the field before expanding so onStartCommand or onDestroy can
					// cancel it while it runs.
					expander = new Playlist.PlaylistExpander(
						playlist.id,
						playlist.name
					);
					if (expander != null) {
						
						final String[] expansionFiles = resources.
							getStringArray(filesResId);
						final String[] expansionTitles = resources.
							getStringArray(titlesResId);
						final String[] expansionDesc = resources.
							getStringArray(descResId);
						final String[] expansionTrackTypes = resources.
							getStringArray(trackTypesResId);
	
						expander.creator = playlist.creator;
						expander.image = playlist.image;
						expander.category = playlist.category;
						expander.description = playlist.description;
						
						// The four arrays are passed in the same order as the extras that name
						// them.
						expandedPlaylist = expander.expand(
							expansionFiles,
							expansionTitles,
							expansionDesc,
							expansionTrackTypes
						).build();
					}
				}
			}

			// Broadcast expanded playlist if not cancelled else broadcast
			// an error
			
			if (expander != null && expander.isCancelled()) {
				
				// Cancellation is checked after expanding; a cancelled expand returns here and
				// skips the save.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
				
			} else if (expandedPlaylist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
			} else {
				
				setStatus(PlaylistStatus.EXPANDED);
								
				// Receives the playlist before expansion; the expanded one becomes current just
				// below.
				AudioService.onPlaylistExpanded(playlist);
				
				if (expandedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Remember the playlist
					
					setCurrentPlaylist(expandedPlaylist);

					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				// Saving follows the EXPANDED broadcast, so status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}

		} else if (ACTION_SAVE.equals(startAction)) {
			
			// Flag saving status
			
			setStatus(PlaylistStatus.SAVING);
			
			// Save playlist and broadcast result
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none has been loaded or expanded, this gives
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(startAction)) {
			// do nothing now because done in onStartCommand
		}
	}
	
	/**
	 * Handles the cancel action as soon as it arrives, before queued
	 * intents are handled.
	 */
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId
	) {
		
		if (intent != null) {
			final String startAction = intent.getAction();

			// Runs on the main thread as the intent arrives, ahead of the worker queue. stopSelf
			// destroys the service, which ends the worker, so intents still queued behind this one
			// are dropped.
			if (ACTION_CANCEL.equals(startAction)) {
				
				cancelled = true;
	
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Cancel immediately
				
				stopSelf();
				
			}
		}
		
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
