/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast that carries the filename, playlist id or status
 * name. A load reads a file through Playlist.PlaylistLoader, rejects files older than an allowed
 * age, and caches the result in a static field. An expand request builds a new playlist from that
 * cached playlist plus four string-array resources, replaces the cache, and can then save it. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding queries can answer without a service instance. A
 * cancel request is handled in onStartCommand on the main thread, where it flags the loader and
 * expander that the worker thread is using.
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
public class Audio347135_PlaylistManager extends IntentService 
{
  /**
   * Holds the last value written by setStatus; it is volatile because onDestroy reads it on the
   * main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * These are the loader and expander of the request now running; onStartCommand and onDestroy
   * reach them from the main thread to cancel them, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only a cancel request sets this, and nothing clears it, so later load and expand requests on
   * this instance report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * This is obtained in onCreate, so broadcasts reach only receivers registered with
   * LocalBroadcastManager in this app's process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The product is 86,400,000, which fits in an int before widening to long; it is used when a
   * load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // = 24 hours = 1 day
  private static final String PREFIX = "com.norbefen.djdangdut.Audio347135.PlaylistManager.";
  private static final String ACTION_PREFIX = PREFIX + "action.";
  private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
  private static final String EXTRA_PREFIX = "com.norbefen.djdangdut.PlaylistManager.extra.";
  /**
   * The status is persisted under this preferences file and key so getStatus can read it from any
   * ContextWrapper.
   */
  private static final String PREFERENCES_NAME = "com.norbefen.djdangdut.Audio347135.PlaylistManager";
  private static final String STATUS_PREFERENCE = "STATUS";
  
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  

  /**
   * Shared by every instance and by the static accessors; a successful load, an expansion or
   * setLoadedPlaylist sets it, and expand and save requests read it.
   */
  private static Playlist loadedPlaylist;
  
  
  /**
   * Creates an appropriate intent for the loading use 
   * @param context
   * @param filename
   * @return an appropriate intent for the loading use 
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // The component class makes this an explicit intent that starts this service, and
    // onHandleIntent dispatches on the action.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio347135_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Always go ahead and load it into memory regardless of age
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
    return intent;
  }
  
  /**
   * Loads the playlist stored in the given file.
   * @param filename the filename of the playlist to load
   * @param maxAgeMillis number of milliseconds the playlist file is allowed to be before it's starts looking suspect
   * @return null upon error, if the file cannot be found or if it is too old; else a {@link Playlist} object
   */
  private Playlist load(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    // Each call makes a new loader, so onStartCommand and onDestroy cancel the load in progress
    // rather than an earlier one.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before reading, so the age is measured from the file's timestamp to the start of
        // the load.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load returns null without changing the status, which stays at what
        // the caller set (LOADING from onHandleIntent).
        if (loader.isCancelled() || loader.hasFailed())
          return playlist;
        
        long ageMillis = now - loader.timestamp;
        // A maxAgeMillis of zero or less disables the check. With the default 86,400,000, a file
        // stamped 25 hours ago gives 90,000,000 and is STALE, and a future timestamp gives a
        // negative age and is STALE too.
        if ((maxAgeMillis > 0) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
          
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent caches the playlist and broadcasts
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  
  /**
   * Prefix shared by the actions and broadcasts of this service
   * @return action prefix
   */
  public static String getActionPrefix()
  {
    return PREFIX;
  }
  
  
  /**
   * Stores the loaded playlist.
   * @param loadedPlaylist the playlist to cache
   */
  static void setLoadedPlaylist(Playlist loadedPlaylist)
  {
    Audio347135_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }
  
  
  
  /**
   * Writes the playlist through a PlaylistLoader. Success gives SAVED and a PLAYLIST_SAVED
   * broadcast. A null playlist, a null or empty filename, or an IOException gives ERROR_SAVING and
   * an error broadcast.
   */
  private void save(Playlist playlist, String filename)
  {
    boolean saved = false;
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          saved = true;
        }
        catch (IOException e)
        {
          e.printStackTrace();
          saved = false;
        }
      }
    }
    
    if (saved)
    {
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  
  /**
   * commit writes synchronously, so the static status queries see the new value as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    
    SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(STATUS_PREFERENCE, status.name());
        editor.commit();
      }
    }

  }
  
  
  /**
   * The current status name lets receivers tell which step failed; the filename and id are added
   * only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  
  /**
   * Reads the persisted status, so any component can call it without a service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    boolean expanding = false;
    PlaylistStatus playlistStatus = getStatus(context);
    expanding = (playlistStatus == PlaylistStatus.EXPANDING);
    return expanding;
  }
  
  
  /**
   * Loaded playlist
   * @return loaded playlist
   */
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  
  /**
   * EXPANDING counts here as loading, and isSaving counts it as saving too.
   */
  static boolean isLoading(ContextWrapper context)
  {
    boolean loading = false;
    PlaylistStatus playlistStatus = getStatus(context);
    loading = (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    return loading;
  }
  
  
  static boolean isSaving(ContextWrapper context)
  {
    boolean saving = false;
    PlaylistStatus playlistStatus = getStatus(context);
    saving = (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    return saving;
  }
  
  
  
  /**
   * Reads the last status stored in the preferences.
   * @param context
   * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
   */
  private static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // A stored name that is not a PlaylistStatus constant makes valueOf throw
    // IllegalArgumentException.
    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if ((settings != null) && settings.contains(STATUS_PREFERENCE))
      status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
    
    return status;
  }
  
  /**
   * Creates the service; the worker thread is named after the class.
   */
  public Audio347135_PlaylistManager()
  {
    super(Audio347135_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy()
  {
    // A save is left to finish while the status is SAVING, and any other active loader is marked
    // CANCELLED; the expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING)
    {
      if ((loader != null) && (loader.isLoading() || loader.isSaving()))
      {
        loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }


  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist playlist = null;
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is persisted first so isLoading reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A missing or empty filename fails at once with ERROR_LOADING, and the loader is never
        // created.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = load(filename, maxAgeMilliseconds);
          // Cancellation wins over a result, so even a playlist returned just before the cancel is
          // discarded and reported as CANCELLED_LOADING.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The cache is updated before the broadcast, so receivers that call
              // getLoadedPlaylist see the new playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }   
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever load left: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader failed or was cancelled.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // First check existence of previously loaded playlist.
        Playlist loadedPlaylist = Audio347135_PlaylistManager.loadedPlaylist;
        String playlistId = null;
        // Expansion needs a playlist cached by an earlier load or by setLoadedPlaylist; without
        // one it ends with ERROR_EXPANDING and an error broadcast with no id.
        if (loadedPlaylist != null)
        {
          playlistId = loadedPlaylist.id;
          // Each resource id defaults to 0 when its extra is missing; the ids name the string
          // arrays read below.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save after expansion needs both the flag and a filename that is not the empty
          // string.
          final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          // A cancel that arrived before expansion starts ends the request here, so the steps
          // below never run.
          if (cancelled)
          {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          }
          else if (loadedPlaylist != null)
          {
            Resources resources = this.getResources();
            if (resources != null)
            {
              // The expander takes id and name here; the other metadata is copied next.
              expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);  
              if (expander != null)
              {
                final String[] audioResNames = resources.getStringArray(filesResId);
                final String[] trackedResNames = resources.getStringArray(titlesResId);
                final String[] descriptionResNames = resources.getStringArray(descriptionsResId);
                final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                
                expander.description = loadedPlaylist.description;
                expander.creator = loadedPlaylist.creator;
                expander.category = loadedPlaylist.category;
                expander.image = loadedPlaylist.image;
                // The arrays go to the expander in this order: files, titles, descriptions, track
                // types.
                playlist = expander.expand(audioResNames, trackedResNames, descriptionResNames, trackTypeNames).build();
              }
            }
          }
          
          // As in the load path, a cancel during expand is checked before the result is used.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the cached playlist as it was before expansion; the expanded one
            // replaces the cache just below, before the broadcast.
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio347135_PlaylistManager.loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }   
            
            // The save runs on this worker thread after the EXPANDED broadcast, so the status then
            // moves on to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              save(playlist, filename);
            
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
        // The save uses the cached playlist; with none cached, save reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist loadedPlaylist = Audio347135_PlaylistManager.loadedPlaylist;        
        save(loadedPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }

    }
  }
  
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel reaches a load or
    // expand that is still running instead of waiting behind it.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
      {
        loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    
    // The cancel intent still goes to super and is queued, so it also reaches onHandleIntent,
    // which does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
