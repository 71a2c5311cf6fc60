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
 * IntentService: LOAD, EXPAND and SAVE run one at a time on a worker thread. Status is kept in
 * shared preferences so other components can read it through readStatus.
 */
public class Audio315402_PlaylistManager
extends IntentService
{
  public Audio315402_PlaylistManager()
  {
    super("Audio315402_PlaylistManager");
  }
  
  /**
   * Max age 0 turns off the staleness check in loadPlaylist. Without this extra the default is
   * 86400000 ms (24 h).
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = 

      new Intent("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.LOAD", null, paramContext, Audio315402_PlaylistManager.class);
    localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Object localObject = null;
    
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age is now minus the saved timestamp. A negative age (timestamp in the future) also
          // counts as stale. Example: max age 86400000 and age 90000000 give STALE and null.
          long l2 = l1 - this.loader.timestamp;
          if ((paramLong > 0L) && (
            (l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localObject = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded((Playlist)localObject);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return (Playlist)localObject;
  }
  
  public static String getActionPrefix()
  {
    return "com.norbefen.djdangdut.Audio315402.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
    // error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        
        localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit() writes synchronously, so readStatus sees the new status as soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = 

      getSharedPreferences("com.norbefen.djdangdut.Audio315402.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the status set just before this call.
    localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  private static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    
    SharedPreferences localSharedPreferences = 

      paramContextWrapper.getSharedPreferences("com.norbefen.djdangdut.Audio315402.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
      // constant.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running read or write is cancelled on destroy, except while status is SAVING.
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
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null) {
      String str1 = paramIntent.getAction();
      if ("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String str2 = paramIntent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME");
        
        long l = paramIntent.getLongExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str2, l);
        // Cancellation is checked after loading and takes precedence, even when a playlist was
        // loaded.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        
        if (localPlaylist != null) {
          Intent localIntent = new Intent();
          localIntent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
          // see the new playlist.
          currentPlaylist = localPlaylist;
          localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", str2);
          localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcaster.sendBroadcast(localIntent);
        } else {
          Intent localIntent = new Intent();
          localIntent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", str2);
          this.broadcaster.sendBroadcast(localIntent);
        }
      }
      else if ("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = getCurrentPlaylist();
        if (localPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str2 = localPlaylist.id;
        // The four ids must name string arrays; they default to 0 when absent.
        int j = paramIntent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", 0);
        
        int k = paramIntent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", 0);
        
        int m = paramIntent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        
        int n = paramIntent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String str3 = paramIntent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME");
        
        boolean bool = false;
        // A null filename passes this check, so saving can be requested and then fail with
        // ERROR_SAVING.
        if (!"".equals(str3)) {
          bool = paramIntent.getBooleanExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        Playlist localPlaylist1 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.id);
          return;
        }
        else if (localPlaylist != null)
        {
          String[] arrayOfString1 = null;
          String[] arrayOfString2 = null;
          String[] arrayOfString3 = null;
          String[] arrayOfString4 = null;
          Resources localResources = getResources();
          
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
            if (this.expander != null)
            {
              arrayOfString1 = localResources.getStringArray(j);
              arrayOfString2 = localResources.getStringArray(k);
              arrayOfString3 = localResources.getStringArray(m);
              arrayOfString4 = localResources.getStringArray(n);
              
              Playlist.PlaylistExpander localPlaylistExpander = this.expander;
              localPlaylistExpander.description = localPlaylist.description;
              localPlaylistExpander.creator = localPlaylist.creator;
              localPlaylistExpander.image = localPlaylist.image;
              
              localPlaylistExpander.category = localPlaylist.category;
              localPlaylist1 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // Expander cancellation takes precedence over any result it produced.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        if (localPlaylist1 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the playlist as it was before expanding; currentPlaylist becomes
          // the expanded one.
          AudioService.onPlaylistExpanded(localPlaylist);
          Intent localIntent = new Intent();
          localIntent.setAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist1;
          localIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
          this.broadcaster.sendBroadcast(localIntent);
          if (bool) {
            savePlaylist(localPlaylist1, str3);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
        }
      }
      else if ("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        String str2 = paramIntent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME");
        savePlaylist(getCurrentPlaylist(), str2);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread rather than queued, so it can reach work already
    // running in onHandleIntent. The intent still goes to super and is queued, but no branch there
    // matches it.
    if ((paramIntent != null) && 
      ("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy write these on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
}
