/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the file name, playlist id or status
 * name. A cancel request is caught earlier, in onStartCommand on the main thread, where it sets
 * the cancelled flag and cancels the current loader or expander. Each status change is stored in a
 * volatile field and also written to SharedPreferences under "STATUS", so the static query methods
 * can read it without a service instance. The static currentPlaylist ties the actions together: a
 * successful load or expand replaces it, and expand and save read it, so they need an earlier load
 * or setCurrentPlaylist call.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio347123_PlaylistManager extends IntentService {

	// Prefix of the action and broadcast names of this service.
	public final static String BROADCAST_PREFIX = "com.norbefen.djdangdut.Audio347123.PlaylistManager.";

	private static final String ACTION_LOAD = BROADCAST_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = BROADCAST_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = BROADCAST_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = "com.norbefen.djdangdut.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.norbefen.djdangdut.PlaylistManager.extra.STATUS";

	/**
	 * Used only when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 Day

	/**
	 * The playlist last loaded or expanded by this service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true by a cancel intent; it is checked after a load and once before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	/**
	 * A new loader or expander is created for each operation and kept here so that cancel and
	 * onDestroy can reach the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The status extra is always added, but the file name and playlist id are added only when
	 * non-null, so receivers must handle either extra being absent.
	 */
	private final void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Audio347123_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio347123_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Audio347123_PlaylistManager() {
		super("Audio347123_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service perform {@link #ACTION_LOAD}
	 * on the given file, accepting a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String fileStream) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio347123_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileStream);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// maxAgeMillisecs > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers reflect the last persisted status, which may have been written by an earlier
	 * run of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static final PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is BROADCAST_PREFIX without its trailing dot and must match
		// the name used in setStatus; valueOf throws IllegalArgumentException if the stored string
		// is not a PlaylistStatus name.
		SharedPreferences prefs = wrapper.getSharedPreferences(BROADCAST_PREFIX.substring(0, BROADCAST_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress is allowed to
		// finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist that did load is
					// dropped once a cancel has arrived; a cancelled expander from an earlier
					// expand also counts.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// Covers stale, missing and failed files; the status extra carries the
						// reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(Audio347123_PlaylistManager.EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(i);
					} else {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load; this broadcast
							// carries no status extra.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist curPlaylist = currentPlaylist;
				String playlistId = null;
				boolean failed = curPlaylist == null;
				if (failed) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = curPlaylist.id;
					// Missing resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving, but a null one passes this test and
					// then makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This is the only cancel check made before expanding; it returns without
					// creating an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);
						return;
					} else {
						if (curPlaylist != null) {
							final Resources r = getResources();
							if (r != null) {
								// The expander takes the id and name plus image, description,
								// creator and category from the current playlist, and its tracks
								// come from four parallel string arrays.
								expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
								if (expander != null) {
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									expander.image = curPlaylist.image;
									expander.description = curPlaylist.description;
									expander.creator = curPlaylist.creator;
									expander.category = curPlaylist.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that arrives during expansion wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							/* Tell our service that the playlist has been expanded. */
							AudioService.onPlaylistExpanded(curPlaylist);

							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}

							// The save runs in this same worker call, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpand) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist curPlaylist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or set, savePlaylist receives null and reports
				// ERROR_SAVING.
				savePlaylist(curPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent so the cancel takes effect at once instead of
		// waiting behind queued work; the intent still goes to super and reaches onHandleIntent,
		// where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(BROADCAST_PREFIX.substring(0, BROADCAST_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String fileStream, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			Playlist playlist = null;
			try {
				// Mark timestamp:
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, fileStream);
				// A cancelled or failed load returns null and leaves status at LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					long refreshAge = currentTimeMillis - loader.timestamp;
					if (maxAgeMillisecs > 0 && (refreshAge < 0 || refreshAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						/* Tell our service that playlist is loaded and you can use this from now on. */
						AudioService.onPlaylistLoaded(playlist);
					}
					
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader replaces the loader field, and onDestroy will
			// not cancel it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Audio347123_PlaylistManager.EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	public static String getBroadcastPrefix() {
		return BROADCAST_PREFIX;
	}
}
