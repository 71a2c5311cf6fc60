/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports results through local broadcasts. Each step records a status in a field and also commits
 * it to shared preferences, so other components can poll it through isLoading, isSaving and
 * isExpanding. A successful load or expand replaces the static currentPlaylist, which EXPAND and
 * SAVE read, so a load or setCurrentPlaylist has to come first. CANCEL is handled in
 * onStartCommand and raises volatile flags that the worker checks after loading and expanding.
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

public class Audio315402_PlaylistManager
extends IntentService
{
  public Audio315402_PlaylistManager()
  {
    super("Audio315402_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a max age of 0, which switches off the staleness check because that
   * check only runs for a positive age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = 

      new Intent("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.LOAD", null, context, Audio315402_PlaylistManager.class);
    intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Loads through a fresh PlaylistLoader kept in this.loader, so that onDestroy and CANCEL can
   * mark it cancelled mid-load. Returns null when the load is cancelled, failed, stale, missing or
   * throws; the last three cases set STALE, NOT_FOUND or ERROR_LOADING. On success it sets FRESH
   * and notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // now is read before loading starts. A stored timestamp later than now gives a negative
        // age, which also counts as stale when a limit is set.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long ageMillis = now - this.loader.timestamp;
          // Example: with maxAgeMillis 86400000, a timestamp 90000000 ms before now is stale. With
          // maxAgeMillis 0, any age is accepted.
          if ((maxAgeMillis > 0L) && (
            (ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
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
  
  public static String getActionPrefix()
  {
    return "com.norbefen.djdangdut.Audio315402.PlaylistManager.";
  }
  
  /**
   * Installs the playlist that EXPAND and SAVE work on, without running a load.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Saving needs a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts
   * PLAYLIST_SAVED with the filename. A rejected argument or an IOException ends in ERROR_SAVING
   * and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Keeps the status in memory for broadcasts and commits it synchronously to shared preferences,
   * where the static readers find it from any context.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = 

      getSharedPreferences("com.norbefen.djdangdut.Audio315402.PlaylistManager", 0);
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
  
  /**
   * Every ERROR broadcast carries the current status name; the filename and playlist id are added
   * only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING is reported as saving as well.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored name must match a PlaylistStatus
   * constant, because Enum.valueOf throws otherwise.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = 

      context.getSharedPreferences("com.norbefen.djdangdut.Audio315402.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcaster is created before any intent is handled, and every send in this class relies
    // on it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running save is left alone. Otherwise an active load or save is marked cancelled. A
    // running or pending expander is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && (
        (this.loader.isLoading()) || (this.loader.isSaving()))) {
        this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
    }
    if ((this.expander != null) && (
      (this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread, one intent at a time. Unknown actions, including a CANCEL that
   * onStartCommand passed on, do nothing here.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME");
        
        // The 86400000 ms default applies only when the extra is missing; createLoadIntent always
        // supplies 0.
        long maxAgeMillis = intent.getLongExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after loading, so a cancelled request broadcasts ERROR with
        // CANCELLED_LOADING even if a playlist was read.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        // On success the playlist becomes currentPlaylist and its id is broadcast. Otherwise
        // PLAYLIST_NOT_LOADED carries the last status set, for example STALE or NOT_FOUND.
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(broadcastIntent);
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
          this.broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND needs a currentPlaylist; without one it reports ERROR_EXPANDING with no filename
        // or id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        // The four resource ids default to 0 when absent. They must name string arrays, since
        // Resources.getStringArray throws NotFoundException for unknown ids.
        int filesResId = intent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", 0);
        
        int titlesResId = intent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", 0);
        
        int descriptionsResId = intent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        
        int trackTypesResId = intent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String filename = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME");
        
        // A null filename passes this test, so a requested save then fails in savePlaylist with
        // ERROR_SAVING. An empty name skips saving altogether.
        boolean saveAfterExpanding = false;
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          String[] audioResIds = null;
          String[] titleResIds = null;
          String[] descriptionResIds = null;
          String[] trackTypeResIds = null;
          Resources resources = getResources();
          
          if (resources != null)
          {
            // The expander is held in a field so that CANCEL and onDestroy can stop it. It carries
            // over the source playlist's id, name, description, creator, image and category.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander != null)
            {
              audioResIds = resources.getStringArray(filesResId);
              titleResIds = resources.getStringArray(titlesResId);
              descriptionResIds = resources.getStringArray(descriptionsResId);
              trackTypeResIds = resources.getStringArray(trackTypesResId);
              
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.description = playlist.description;
              playlistExpander.creator = playlist.creator;
              playlistExpander.image = playlist.image;
              
              playlistExpander.category = playlist.category;
              expandedPlaylist = playlistExpander.expand(audioResIds, titleResIds, descriptionResIds, trackTypeResIds).build();
            }
          }
        }
        // A cancellation during expansion takes precedence over any result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // The expanded playlist replaces currentPlaylist, and PLAYLIST_EXPANDED is sent before the
        // optional save. Listeners therefore see it before PLAYLIST_SAVED or the save's ERROR.
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(broadcastIntent);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME");
        savePlaylist(getCurrentPlaylist(), filename);
      }
    }
  }
  
  /**
   * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL can reach a
   * request that is already running. It raises the flag, marks the loader and expander cancelled,
   * stops the service, and still passes the intent on.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && 
      ("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  private LocalBroadcastManager broadcaster;
  /**
   * These fields are volatile because the worker thread writes them while main-thread callbacks
   * read or change them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives the service instance and is shared through the static accessors.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
}
