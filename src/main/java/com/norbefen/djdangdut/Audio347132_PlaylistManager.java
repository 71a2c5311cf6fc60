/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast whose action begins with the prefix returned by
 * getActionPrefix. Each step records a PlaylistStatus in the status field and in private shared
 * preferences, so other components can check progress through isLoading, isExpanding and isSaving
 * without binding to the service. The static currentPlaylist links the requests: a successful load
 * or expand stores its result there, and expand and save read from it, so a load has to succeed
 * before either of them can work. Cancel requests arrive through onStartCommand on the main thread
 * while onHandleIntent runs on the worker thread, which is why the shared fields are volatile.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio347132_PlaylistManager extends IntentService
{

	/**
	 * Last status passed to setStatus; broadcastError copies it into the error broadcast, and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and save so that a cancel request or onDestroy can mark whichever
	 * loader is currently running as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by a cancel request in onStartCommand; load and expand handling check it after their
	 * work and report a cancellation instead of a result.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_BASE_NAME
	= "com.norbefen.djdangdut.Audio347132.PlaylistManager.";
	
	/** Quick'n'dirty static cache of the current playlist. May be null */
	private static Playlist currentPlaylist;
	
	/** Sets a playlist to be the cached current playlist. */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/** Returns the cached current playlist. May be null */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
    /**
     * Requests handled on the worker thread by onHandleIntent, except ACTION_CANCEL, which takes
     * effect in onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD = ACTION_BASE_NAME + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE_NAME + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    private static final String PLAYLIST_LOADED_ACTION = ACTION_BASE_NAME + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_BASE_NAME + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_BASE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_BASE_NAME + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = ACTION_BASE_NAME + "broadcast.ERROR";
    
    // extras use a prefix without the "Audio347132." part
    static final String EXTRA_FILENAME = "com.norbefen.djdangdut.PlaylistManager.extra.FILENAME";
    /**
     * Any value of 0 or below disables the age check; when the extra is absent, a load request
     * uses a 24 hour limit.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.norbefen.djdangdut.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays read during expansion; each defaults to 0 when missing.
     */
    static final String EXTRA_FILES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An {@link IntentService}.
     * 
     * @see IntentService
     */

    public Audio347132_PlaylistManager()
    {
        // The name is given to the single worker thread that IntentService uses for
        // onHandleIntent.
        super("Audio347132_PlaylistManager");
    }
    
    /** Creates an intent that loads the named playlist whatever its age
     * (a max age of 0 disables the stale check). */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit component intent, so only this service receives the request.
        Intent contextIntent = new Intent(ACTION_LOAD, null, context, 
        	Audio347132_PlaylistManager.class);
        contextIntent.putExtra(EXTRA_FILENAME, filename);
        contextIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return contextIntent;
    }

    /** Tries to load a playlist, checking if it is still valid according to 
     * the maxAgeMilliSecs param. */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
        // The time is taken before loading, so the age is measured against when the request
        // started and not against when reading finished.
        long tryLoad_t0 = System.currentTimeMillis();
		Playlist playlist = null;
        
		// Stored in the field before loading so that a cancel request arriving during load()
		// reaches this loader.
		playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                playlistLoader.load(this, filename);
    			// A cancelled or failed load returns null and leaves the status at LOADING;
    			// onHandleIntent then reports either the cancellation or a not-loaded broadcast.
    			if ((playlistLoader.isCancelled()) ||
    					(playlistLoader.hasFailed()))
                {
                    return playlist;
                }
    			
                // Example: timestamp 1,000 and start time 5,000 give an age of 4,000 ms, which is
                // fresh under the 86,400,000 ms default. An age of 90,000,000 ms is stale, and so
                // is a negative age from a future timestamp, unless the max age is 0 or below.
                long playlistAgeMilliSecs = tryLoad_t0
    					- playlistLoader.timestamp;
                if ((maxAgeMilliSecs <= 0) ||
                		((playlistAgeMilliSecs >= 0) &&
                				(playlistAgeMilliSecs <= maxAgeMilliSecs)))
                {
                    // Only this path returns a playlist; the STALE, NOT_FOUND and ERROR_LOADING
                    // paths all return null.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    /* cache playlist for fast next load */
		            AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first or missing files would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
    			ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		
		return playlist;
	}
 
    /**
     * Receivers can use this to match every action and broadcast name this service uses, since all
     * of them start with it.
     */
    public static String getActionPrefix()
    {
        return ACTION_BASE_NAME;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING status
        // and the error broadcast at the end.
        if ((playlist != null) &&
        		(filename != null) &&
        		(!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while the status is SAVING, so onDestroy leaves this loader
            // running instead of cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
    			try
    			{
                    playlistLoader.save(this, filename);
                    // The status is set to SAVED before the broadcast, so a receiver that calls
                    // readStatus already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
        			Intent playlistSavedIntent = new Intent();
        			playlistSavedIntent.setAction(PLAYLIST_SAVED_ACTION);
        			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        			localBroadcastManager.sendBroadcast(
        					playlistSavedIntent);
                    // Returning here skips the error tail; an IOException falls through to it and
                    // is reported as ERROR_SAVING.
                    return;
    			}
    			catch (IOException ioe)
    			{
    				ioe.printStackTrace();
    			}
            }
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
    
    /**
     * Updates both the field and the preference file that readStatus reads, so the two preference
     * file names must stay the same; commit() writes synchronously, so the new value is visible as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(
    			"com.norbefen.djdangdut.Audio347132.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
    	}
    }
    
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so every caller sets the specific error status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * An EXPANDING status counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) ||
    			(status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || 
    			(status == PlaylistStatus.EXPANDING));
    } 
    
    /**
     * Returns UNKNOWN until any status has been stored; otherwise it maps back the enum name that
     * setStatus wrote.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(
    			"com.norbefen.djdangdut.Audio347132.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if ((prefs != null) &&
    			(prefs.contains("STATUS")))
    	{
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
    				PlaylistStatus.UNKNOWN.name())); 
    	}
    	
    	return result;
    }

    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// onCreate runs before any intent is delivered, so the broadcast manager is ready before
    	// onHandleIntent first uses it.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() 
	{
		// Cancels a loader that is still loading or saving, unless the status is SAVING, so a save
		// in progress can finish; an expander that is running or pending is cancelled regardless
		// of status.
		if ((status != PlaylistStatus.SAVING) && // don't interrupt save thread!!!
				(playlistLoader != null) && 
				((playlistLoader.isLoading()) ||
						(playlistLoader.isSaving())))
		{
			playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		if ((playlistExpander != null) &&
				((playlistExpander.isRunning()) ||
						(playlistExpander.isPending())))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is recorded before the filename is checked, so an invalid request
            	// changes it to ERROR_LOADING straight away.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max age: 24 hours
                final long maxAgeMilliSecs = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if ((filename != null) &&
                		(!"".equals(filename)))
                {
                	playlist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                	return;
                }
                // Checked after the load because a cancel can arrive while loading is under way; a
                // cancelled request reports CANCELLED_LOADING even if a playlist was read.
                if ((cancelled) ||
                		((playlistLoader != null) && 
                		(playlistLoader.isCancelled())) ||
                		((playlistExpander != null) &&
                		(playlistExpander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                	return;
                }
				if (playlist != null)
				{
        			if (playlist != null)
        			{
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Updating the static cache is what later expand and save requests operate
            			// on.
            			currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			localBroadcastManager.sendBroadcast(broadcastIntent);
        			}
				}
				else
				{
        			// The status extra gives the reason, for example STALE when the file is older
        			// than the max age or NOT_FOUND when it does not exist.
        			Intent fastFailIntent = new Intent();
        			fastFailIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        			fastFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			fastFailIntent.putExtra(EXTRA_STATUS, status.name());
        			fastFailIntent.putExtra(EXTRA_FILENAME, filename);
        			localBroadcastManager.sendBroadcast(fastFailIntent);
				}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	// Expansion works only on the playlist cached by an earlier load; with none cached
            	// it ends as ERROR_EXPANDING with no id in the broadcast.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
            	Playlist playlist = currentPlaylist;
            	String playlistId = null;
            	if (playlist != null)
            	{
            		playlistId = playlist.id;
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// With an empty filename saving is off whatever the extra says; a missing
                	// (null) filename does not equal "", so the extra decides, and savePlaylist
                	// then rejects the null name with ERROR_SAVING.
                	boolean saveAfterExpanding = ((!"".equals(filename)) &&
                			(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,	false)));
                	// This is the cancellation check before expansion starts; a second check after
                	// expansion catches cancels that arrive during it.
                	if (cancelled)
                	{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                	}
                	else if (playlist != null)
                	{
                	    Resources resources = getResources();
                	    if (resources != null)
                	    {
                	        // The new expander goes into the field before expand runs, so a cancel
                	        // request can reach it while it works.
                	        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                	        if (playlistExpander != null)
                	        {
                        	    // All four ids must name string-array resources; a missing extra
                        	    // leaves the id at 0, and getStringArray throws
                        	    // Resources.NotFoundException for it.
                        	    String[] files = resources.getStringArray(filesResId);
                        	    String[] titles = resources.getStringArray(titlesResId);
                        	    String[] descriptions = resources.getStringArray(descriptionsResId);
                        	    String[] trackTypes = resources.getStringArray(trackTypesResId);
                        	    playlistExpander.description = playlist.description;
                        	    playlistExpander.image = playlist.image;
                        	    playlistExpander.category = playlist.category;
                        	    playlistExpander.creator = playlist.creator;
                        	    expandedPlaylist = playlistExpander.expand(files,
                        	    		titles,
                        	    		descriptions,
                        	    		trackTypes).build();
                	        }
                	    }
                	}
                	// If the expander was cancelled during the run, its result is discarded and
                	// the request reports CANCELLED_EXPANDING.
                	if ((playlistExpander != null) &&
                			(playlistExpander.isCancelled()))
                	{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                	}
                	if (expandedPlaylist != null)
                	{
                		// The order matters: status first, then the cache callback with the
                		// unexpanded playlist, then the broadcast with the expanded id, and only
                		// then the optional save, which changes the status again.
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// cache the playlist that was expanded
                        AudioService.onPlaylistExpanded(playlist);

                    	if (expandedPlaylist != null)
            			{
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Replacing the cache here means a later ACTION_SAVE writes the
                			// expanded playlist.
                			currentPlaylist = expandedPlaylist;
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                			localBroadcastManager.sendBroadcast(broadcastIntent);
            			}

        				// The save runs on the same worker thread, so it finishes before the next
        				// queued request starts.
        				if (saveAfterExpanding)
        				{
        					savePlaylist(
        							expandedPlaylist,
        							filename);
        				}
                	}
                	else
                	{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// With no cached playlist, savePlaylist changes this status to ERROR_SAVING and
            	// broadcasts an error.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// An ACTION_CANCEL request cancels the current transaction
		if ((intent != null) &&
				(ACTION_CANCEL.equals(intent.getAction())))
		{
			// onStartCommand runs on the main thread, so these flags reach a load or expansion
			// that is still running on the worker thread.
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// Stopping the service triggers onDestroy, which also cancels loaders and expanders
			// that are still active.
			stopSelf();
		}
		// The superclass queues the intent for onHandleIntent, where ACTION_CANCEL does nothing
		// further.
		return super.onStartCommand(intent, flags, startId);
	}

}
