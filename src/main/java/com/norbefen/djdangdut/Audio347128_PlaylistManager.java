/*
 * Runs playlist work for the app as an IntentService. Load, expand and save requests are handled
 * one at a time on a worker thread in onHandleIntent, while a cancel request is handled at once on
 * the main thread in onStartCommand through the volatile loader, expander and cancelled fields.
 * Each step is written by setStatus to shared preferences, so the static isLoading, isSaving and
 * isExpanding checks work without a service instance. Results go out as local broadcasts. The
 * static currentPlaylist is set by a successful load or expand, and expand and save then work on
 * it.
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
 * The Android Service for loading, saving, and expanding audio playlists.
 */
public class Audio347128_PlaylistManager extends IntentService {
	/**
	 * Kept in step with the preferences copy by setStatus; broadcastError and the not-loaded reply
	 * copy its name into EXTRA_STATUS, so it must be set before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are set on the worker thread and cancelled from the main thread, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio347128_PlaylistManager() {
		super("Audio347128_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping also runs onDestroy, which cancels anything still running.
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action= intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoading reads true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename= intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist= 
							loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even if a playlist came back: the result is dropped and
					// never becomes current.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							broadcastLoad(filename, playlist);
						}
						else {// Not loaded
							final Intent reply= new Intent();
						
							reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							reply.putExtra(EXTRA_STATUS, status.name());
							reply.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(reply);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
				// with none, ERROR_EXPANDING is broadcast with no filename or id.
				final Playlist playlist= currentPlaylist;
				String playlistId= null;
				if (playlist != null) {
					playlistId= playlist.id;
					
					// All four ids must name string-array resources, since expand passes each to
					// Resources.getStringArray.
					final int fileSourcesId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					final int titlesSourceId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsSourceId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesSourceId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename= intent.getStringExtra(EXTRA_FILENAME);// may be  the empty string
					
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding= (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					final Playlist newPlaylist;
					// A cancel that arrived before expansion starts ends the request without
					// building anything.
					if (cancelled) {
						newPlaylist= null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res= getResources();
						newPlaylist= 
								(res != null? expand(playlist, res, fileSourcesId, titlesSourceId,
								descriptionsSourceId, trackTypesSourceId): null);
					}
					else {
						newPlaylist= null;
					}
					// An expander cancelled mid-run discards its result even when one was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService gets the source playlist, while broadcastExpand makes
							// newPlaylist current.
							AudioService.onPlaylistExpanded(playlist);
							
							broadcastExpand(newPlaylist);
							
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist= currentPlaylist;
				final String filename= intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist turns a null playlist or empty filename into ERROR_SAVING.
				savePlaylist(playlist, filename);
 			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The new loader is stored in the field so a cancel or onDestroy can reach it. A maxAgeMillis
	 * of zero or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist= null;
		
		loader= new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now= System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: nothing is returned
				}
				else {
					// Example: maxAgeMillis 86400000 and a timestamp two hours before now gives
					// 7200000, which is FRESH. A timestamp after now gives a negative age, which
					// is STALE.
					long ageInMillis= (now - loader.timestamp);
					
					if (maxAgeMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeMillis)) {
						playlist= loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// This runs before the cancel check in onHandleIntent, so AudioService is
						// told even when the load is later discarded.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the load loader in the field; onDestroy leaves it alone while the
			// status is SAVING.
			loader= new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is written before the broadcast, so receivers that read the status see
					// it.
					setStatus(PlaylistStatus.SAVED);
				
					final Intent reply= new Intent();
				
					reply.setAction(BROADCAST_PLAYLIST_SAVED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(reply);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist expand(Playlist playlist, Resources res, int fileSourcesId, 
			int titleSourcesId, int descriptionSourcesId, int trackTypeSourcesId) {
		Playlist playlist_= null;
		
		if (playlist != null && res != null) {
			// Stored in the field so onStartCommand and onDestroy can cancel it while expand runs.
			expander= new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null) {
				final String[] filenameSources= res.getStringArray(fileSourcesId);
				final String[] titleSources= res.getStringArray(titleSourcesId);
				final String[] descriptionSources= res.getStringArray(descriptionSourcesId);
				final String[] trackTypeSources= res.getStringArray(trackTypeSourcesId);
				
				expander.image= playlist.image;
				expander.category= playlist.category;
				// This replaces the path given to the constructor with the playlist's
				// folder.
				expander.path= playlist.folder;
				expander.description= playlist.description;
				playlist_= 
						expander.expand(filenameSources, titleSources, descriptionSources, trackTypeSources).build();
			}
		}
		return playlist_;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status= status;
	
		final SharedPreferences sp= getSharedPreferences(PlaylistManager, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor= sp.edit();
			
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();			
			}
		}
	}
	
	private void broadcastLoad(String filename, Playlist playlist) {
		final Intent reply= new Intent();
		
		reply.setAction(BROADCAST_PLAYLIST_LOADED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist gets the new playlist.
		currentPlaylist= playlist;
		reply.putExtra(EXTRA_FILENAME, filename);
		reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(reply);
	}
	
	private void broadcastExpand(Playlist playlist) {
		final Intent reply= new Intent();
		
		reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist= playlist;
		reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(reply);
	}
	
	/**
	 * A null filename or id leaves its extra out, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent reply= new Intent();
		
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(reply);
	}
		
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; any loader still loading or saving otherwise is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent= new Intent(ACTION_LOAD, null, context, Audio347128_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist skip the freshness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status= readStatus(ctx);
		
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status= readStatus(ctx);
		
		// EXPANDING counts as saving here too.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus status= readStatus(ctx);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist= playlist;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status= PlaylistStatus.UNKNOWN;
		final SharedPreferences sp= ctx.getSharedPreferences(PlaylistManager, MODE_PRIVATE);
		
		if (sp != null && sp.contains(STATUS)) {
			// The stored text is always written by setStatus from an enum name, which valueOf
			// turns back into a PlaylistStatus.
			status= PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() { return prefix; }
	
	private static final String prefix= "com.norbefen.djdangdut.Audio347128.PlaylistManager.";
	/**
	 * Actions and broadcasts use prefix, but extras use this separate prefix.
	 */
	private static final String extraPrefix= "com.norbefen.djdangdut.PlaylistManager.extra.";
	private static final String ACTION_LOAD= prefix + "action.LOAD";
	private static final String ACTION_SAVE= prefix + "action.SAVE";
	private static final String ACTION_EXPAND= prefix + "action.EXPAND";
	private static final String ACTION_CANCEL= prefix + "action.CANCEL";
	private static final String EXTRA_FILENAME= extraPrefix + "FILENAME";
	private static final String EXTRA_FILES_RES_ID= extraPrefix + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID= extraPrefix + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID= extraPrefix + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS= extraPrefix + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS= extraPrefix + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= extraPrefix + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID= extraPrefix + "PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED= prefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED= prefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED= prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR= prefix + "broadcast.ERROR";
	/**
	 * Preferences file shared by setStatus and readStatus.
	 */
	private static final String PlaylistManager= "com.norbefen.djdangdut.Audio347128.PlaylistManager";
	private static final String STATUS= "STATUS";
}
