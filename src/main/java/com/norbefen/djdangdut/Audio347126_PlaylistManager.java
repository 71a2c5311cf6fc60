/*
 * Runs playlist work on a background worker thread. Intents with a load, expand or save action are
 * handled one at a time in onHandleIntent: it reads a playlist file through PlaylistLoader, builds
 * an expanded playlist from four string-array resources through PlaylistExpander, or writes the
 * current playlist back out. The result is kept in a static field that other code reads through
 * getLoadedPlaylist, and each outcome is announced with a local broadcast. Every step also records
 * a PlaylistStatus in private shared preferences, so the static isLoading, isSaving and
 * isExpanding queries can report progress from any context.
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

public class Audio347126_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts share this prefix, so a receiver must build the same full string to
	 * match, for example the prefix followed by "broadcast.PLAYLIST_LOADED".
	 */
	private static final String ACTION_PREFIX =
			getActionPrefix();

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use their own prefix, which is separate from the action prefix.
	 */
	private static final String EXTRA_PREFIX =
			"com.norbefen.djdangdut.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	private static final String STATUS_TAG =
			"com.norbefen.djdangdut.Audio347126.PlaylistManager";

	/**
	 * The preference file is named after the tag, and its single key holds the name of the latest
	 * PlaylistStatus.
	 */
	private static final String STATUS_PREF_NAME =
			STATUS_TAG;

	private static final String STATUS_KEY =
			"STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy read and change them on the main
	 * thread while onHandleIntent assigns them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * This is static so that it outlives this service instance and is shared with callers of
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio347126_PlaylistManager() {
		super("Audio347126_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age is above 0. Without this extra, onHandleIntent would fall back to 24 hours.
	 */
	static Intent createLoadIntent(
			final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio347126_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; the first two leave the
	 * status as the caller set it. Example: with a max age of 86,400,000 and a file saved
	 * 90,000,000 ms before the load started, fileAge exceeds the limit, so the status becomes
	 * STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist extra = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus status;
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					// a saved playlist older than the allowed age (or dated in the future) is stale
					final long fileAge = currentTime - playlistLoader.timestamp;
					if (maxAgeMilliseconds > 0L
							&& (fileAge < 0L || fileAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					extra = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends its broadcast.
					AudioService.onPlaylistLoaded(extra);
				}
				return extra;
			} catch (final FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return extra;
	}

	public static String getActionPrefix() {
		return "com.norbefen.djdangdut.Audio347126.PlaylistManager.";
	}

	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio347126_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * If the playlist is null or the filename is null or empty, it sets ERROR_SAVING and sends an
	 * error broadcast, whose filename may be absent. Otherwise it writes through a new loader and
	 * announces the filename with PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field that broadcastError puts into EXTRA_STATUS as well as the preference.
	 * commit writes synchronously, so a getStatus call made afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(
				STATUS_PREF_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor authSettingsEditor = settings.edit();
			if (authSettingsEditor != null) {
				authSettingsEditor.putString(STATUS_KEY, status.name());
				authSettingsEditor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status first; the filename and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
	 * Only EXPANDING counts as expanding.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final boolean extra;
		final PlaylistStatus status = getStatus(contextWrapper);
		switch (status) {
		case EXPANDING:
			extra = true;
			break;
		default:
			extra = false;
		}
		return extra;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final boolean extra;
		final PlaylistStatus status = getStatus(contextWrapper);
		switch (status) {
		case LOADING:
		case EXPANDING:
			extra = true;
			break;
		default:
			extra = false;
		}
		return extra;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final boolean extra;
		final PlaylistStatus status = getStatus(contextWrapper);
		switch (status) {
		case SAVING:
		case EXPANDING:
			extra = true;
			break;
		default:
			extra = false;
		}
		return extra;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus extra = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(
				STATUS_PREF_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			extra = PlaylistStatus.valueOf(settings.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return extra;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast path depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during a save so that a write in progress is not cut short; an
		// expander that is running or pending is always cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.mode = LoadMode.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to 24 hours.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(
							filename, maxAgeMilliseconds);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING as an error instead of PLAYLIST_NOT_LOADED.
					if (cancelled || playlistLoader != null
							&& playlistLoader.isCancelled()
							|| playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent extra = new Intent();
						extra.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						extra.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						extra.putExtra(EXTRA_STATUS, status.name());
						extra.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(extra);
					} else if (playlist != null) {
						final Intent extra = new Intent();
						extra.setAction(BROADCAST_PLAYLIST_LOADED);
						extra.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so a receiver that calls
						// getLoadedPlaylist sees it.
						loadedPlaylist = playlist;
						extra.putExtra(EXTRA_FILENAME, filename);
						extra.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(extra);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist and fails with ERROR_EXPANDING when
				// nothing has been loaded.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = currentPlaylist.id;
					Playlist playlist = null;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// A null filename passes this check, in which case savePlaylist later reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// The cancelled flag is checked once here, before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(
									currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								// The four arrays are read by the resource ids from the intent,
								// which default to 0 when the extras are missing.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Playlist metadata is copied over so the built playlist keeps it.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.creator = currentPlaylist.creator;
								playlistExpander.image = currentPlaylist.image;
								playlist = playlistExpander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancellation takes precedence over any result that was built.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							final Intent extra = new Intent();
							extra.setAction(BROADCAST_PLAYLIST_EXPANDED);
							extra.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before receivers are
							// told.
							loadedPlaylist = playlist;
							extra.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(extra);
						}
						// Saving happens only after the expanded broadcast has been sent.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again itself.
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

	/**
	 * This runs on the main thread, so a cancel takes effect while the worker is still busy. The
	 * cancel intent is still passed to super and queued, and onHandleIntent ignores it because it
	 * matches no action. The cancelled flag stays set for the rest of this instance.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.mode = LoadMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
