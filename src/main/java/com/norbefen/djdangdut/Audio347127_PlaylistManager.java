/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers as a local broadcast. LOAD reads a file into
 * the static shared playlist, EXPAND rebuilds that playlist from four string-array resources, and
 * SAVE writes it back out. Each step records its status both in a volatile field and in private
 * SharedPreferences, so the static isLoading/isExpanding/isSaving checks can read it from any
 * context. A CANCEL intent is handled in onStartCommand on the main thread, which flags the
 * running loader or expander before the intent would be queued.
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

public class Audio347127_PlaylistManager extends IntentService {
  private static Playlist        sharedPlaylist;
  /**
   * Set only by a CANCEL intent and never cleared, so it stays true for every later request this
   * instance handles.
   */
  private volatile boolean       cancelled;
  private LocalBroadcastManager   broadcastManager;
  /**
   * Holds the loader from the latest load or save so that onStartCommand and onDestroy can mark it
   * cancelled from another thread.
   */
  private volatile Playlist.PlaylistLoader   loader;
  private volatile Playlist.PlaylistExpander   expander;
  /**
   * Mirrors the value persisted by setStatus; broadcastError and the NOT_LOADED broadcast report
   * this field, so it must be set before they are sent.
   */
  private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
  
  public Audio347127_PlaylistManager() {
    super("Audio347127_PlaylistManager");
  }
  
  /**
   * Shared prefix for the action names this service accepts and the broadcast actions it sends.
   */
  static public String getActionPrefix() { return "com.norbefen.djdangdut.Audio347127.PlaylistManager."; }
  /**
   * Reads the persisted status, so it reflects the last setStatus call even after the service
   * instance is gone; EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    boolean loading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    return loading;
  }
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  /**
   * Returns true for SAVING and also for EXPANDING.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    boolean loading = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    return loading;
  }
  
  static Playlist getSharedPlaylist() { return sharedPlaylist; }
  
  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
   * accepted.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio347127_PlaylistManager.class);
    intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored enum name
   * written by setStatus back into the constant.
   */
  static private PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences("com.norbefen.djdangdut.Audio347127.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if ((settings != null) && settings.contains("STATUS"))
      result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }
  
  /**
   * Carries the current status name, so callers call setStatus first; the filename and id extras
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Returns the loaded playlist only when the loader neither failed nor was cancelled and the data
   * is not stale. Otherwise it returns null, leaving the status as the caller set it, or as STALE,
   * NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading starts, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        boolean cancelled = loader.isCancelled() || loader.hasFailed();
        if (!cancelled) {
          long loadedTimeMilliseconds = loader.timestamp;
          long ageMilliseconds = now - loadedTimeMilliseconds;
          // With maxAge 86400000 and data stamped 25 hours ago, the age is 90000000, which is
          // larger than maxAge, so the playlist is stale. A negative age (a timestamp in the
          // future) also counts as stale, and a maxAge of 0 or less never does.
          boolean stale = (maxAgeMillisecs > 0L) && ((ageMilliseconds < 0L) || (ageMilliseconds > maxAgeMillisecs));
          if (!stale) {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          } else
            setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException fnfEx) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  @Override public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override public void onDestroy() {
    // A loader that is saving is left running while status is SAVING, so a save in progress is not
    // marked cancelled when the service is destroyed.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isLoading() || loader.isSaving()))
        loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }
  
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME");
        // The 24-hour default applies only when the intent has no max-age extra; buildLoadIntent
        // always supplies 0.
        long maxAgeMillisecs = intent.getLongExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours maximum age for cached file by default.
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checks the flag from a CANCEL intent and both workers; the expander field may still
          // hold one from an earlier EXPAND in this instance.
          boolean loadCancelled = cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled());
          if (!loadCancelled) {
            if (playlist != null) {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so receivers can fetch it through getSharedPlaylist.
                sharedPlaylist = playlist;
                loadedIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            } else {
              // Reached when loading returned null without being cancelled, for example stale or
              // missing data; the status extra tells receivers which case occurred.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // A null or empty filename is reported as a load error without touching the file system.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from whatever playlist the last LOAD or setSharedPlaylist left in the
        // static field.
        Playlist shortPlaylist = sharedPlaylist;
        if (shortPlaylist != null) {
          String playlistId = shortPlaylist.id;
          // Each resource id defaults to 0 when the extra is absent, and each is passed straight
          // to getStringArray.
          int filesResourceId = intent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResourceId = intent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResourceId  = intent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResourceId  = intent.getIntExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String toBeSavedAfterExpandingToFilename  = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME");
          // A missing filename extra still passes the empty-string test, so saving is attempted
          // and savePlaylist then reports ERROR_SAVING for the null name.
          boolean saveAfterExpanding = (!"".equals(toBeSavedAfterExpandingToFilename) && intent.getBooleanExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist longPlaylist = null;
          if (!cancelled && (shortPlaylist != null)) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(shortPlaylist.id, shortPlaylist.name);
              if (expander != null) {
                String files[] = resources.getStringArray(filesResourceId);
                String titles[] = resources.getStringArray(titlesResourceId);
                String descriptions[] = resources.getStringArray(descriptionsResourceId);
                String trackTypes[] = resources.getStringArray(trackTypesResourceId);
                expander.description = shortPlaylist.description;
                expander.creator = shortPlaylist.creator;
                expander.image = shortPlaylist.image;
                expander.category = shortPlaylist.category;
                longPlaylist = expander.expand(files,titles, descriptions, trackTypes).build(); 
              }
            }
          } else {
            // Reached only when a CANCEL was already received, so expansion is skipped and the
            // method returns before the result checks below.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, shortPlaylist.id);
            return;
          }
          // When resources were unavailable the expander stays null and longPlaylist stays null,
          // which ends as ERROR_EXPANDING.
          if ((expander == null) || !expander.isCancelled()) {
            if (longPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is handed the pre-expansion playlist, before the shared field is
              // replaced with the expanded one.
              AudioService.onPlaylistExpanded(shortPlaylist);
              if (longPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sharedPlaylist = longPlaylist;
                expandedIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID", longPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);
              }
              // Saving runs on the same worker thread after the EXPANDED broadcast, so receivers
              // hear about expansion before the save result.
              if (saveAfterExpanding)
                savePlaylist(longPlaylist, toBeSavedAfterExpandingToFilename);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is currently shared; a null playlist or filename ends in
        // ERROR_SAVING.
        savePlaylist(sharedPlaylist, filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL can stop a load or expand
   * that onHandleIntent is still running.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        this.cancelled = true;
        if (loader != null)
          loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        if (expander != null)
          expander.cancel();
        // Asks the service to stop; the CANCEL intent is still passed to the superclass and
        // reaches onHandleIntent, where it does nothing.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Also stored in the field so that a CANCEL or onDestroy can reach the saving loader.
      Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        return;
      } catch(IOException ioEx) {
        ioEx.printStackTrace();
      }
    }
    // Reached on null or empty input and on an IOException; success returns early after the SAVED
    // broadcast.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings = this.getSharedPreferences("com.norbefen.djdangdut.Audio347127.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus call made right after this sees the new
        // value.
        editor.commit();
      }
    }
  }
}
