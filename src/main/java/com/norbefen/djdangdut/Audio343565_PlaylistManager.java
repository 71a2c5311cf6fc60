/*
 * Runs playlist load, expand and save requests one at a time on a background worker, picking the
 * job from the intent action and reporting each outcome as a local broadcast. Load reads a
 * playlist file through Playlist.PlaylistLoader and can reject it when it is older than a maximum
 * age; expand builds a larger playlist from four string-array resources through
 * Playlist.PlaylistExpander; save writes the current playlist to a named file. The loaded or
 * expanded playlist is kept in a static field shared by all instances, and each status change is
 * stored in private shared preferences so the static isLoading, isSaving and isExpanding checks
 * can read it from any context. A cancel intent is handled at start time, ahead of the queue, by
 * flagging and cancelling the running loader and expander.
 */
package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio343565_PlaylistManager extends IntentService {
   /**
    * The prefix with its trailing dot removed also names the shared preferences file that holds
    * the status.
    */
   private static final String ACTION_PREFIX = "com.norbefen.djdangdut.Audio343565.PlaylistManager.";

   private static final String EXTRA_PREFIX = "com.norbefen.djdangdut.PlaylistManager.extra.";

   private static final String BROADCAST_ACTION = "broadcast.";

   static final String ACTION_LOAD_PLAYLIST =
      "com.norbefen.djdangdut.Audio343565.PlaylistManager.action.LOAD";

   static final String ACTION_EXPAND = 
	   "com.norbefen.djdangdut.Audio343565.PlaylistManager.action.EXPAND";

   public static final String ACTION_SAVE_PLAYLIST =
      "com.norbefen.djdangdut.Audio343565.PlaylistManager.action.SAVE";

   static final String ACTION_CANCEL =
      "com.norbefen.djdangdut.Audio343565.PlaylistManager.action.CANCEL";

   /**
    * Each broadcast action is the action prefix, then "broadcast.", then a suffix, e.g.
    * ACTION_PREFIX followed by "broadcast.PLAYLIST_LOADED".
    */
   public static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + BROADCAST_ACTION + "PLAYLIST_LOADED";

   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";

   public static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + BROADCAST_ACTION + "PLAYLIST_EXPANDED";

   public static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + BROADCAST_ACTION + "PLAYLIST_SAVED";

   static final String BROADCAST_ERROR = 
      ACTION_PREFIX + BROADCAST_ACTION + "ERROR";

   static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";

   static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";

   /**
    * A value of 0 or less turns the age check off, and a missing extra falls back to one day.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   /**
    * Key under which setStatus stores the PlaylistStatus enum name and getStatus reads it back.
    */
   private static final String STATUS_KEY = "STATUS";


   /**
    * Resource ids of the four parallel string arrays handed to the expander; each defaults to 0
    * when its extra is absent.
    */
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

   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in long arithmetic.
    */
   private static final long MILLISECS_PER_DAY = 24l * 60l * 60l * 1000l;


   /**
    * Static so the last loaded or expanded playlist outlives each short-lived service instance and
    * stays reachable through getCurrentPlaylist.
    */
   private static  Playlist currentPlaylist = null;
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
    * on the main thread to cancel work.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a cancel intent; once true it stays true for this instance, so later load and
    * expand requests it handles take their cancelled branches.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * In-memory copy of the latest status, read by broadcastError and onDestroy; setStatus keeps it
    * in step with the stored value.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio343565_PlaylistManager() {
      // The name is given to the worker thread that runs onHandleIntent.
      super(Audio343565_PlaylistManager.class.getSimpleName());

      return;
   }

   static Intent buildLoadIntent(Context packageContext,
                                String filename) {
      Intent ii =
         new Intent(ACTION_LOAD_PLAYLIST,
                    (Uri)null,
                    packageContext,
                    Audio343565_PlaylistManager.class);


      ii.putExtra(EXTRA_FILENAME, filename);

      // A max age of 0 accepts the file however old it is, because loadPlaylist checks age only
      // when the limit is positive.
      ii.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

      return ii;
   }

   /**
    * Returns the loaded playlist, or null when the load was cancelled, failed, was stale or threw;
    * those paths set STALE, NOT_FOUND or ERROR_LOADING, a success sets FRESH, and a cancel or
    * failure reported by the loader leaves the status unchanged.
    */
   private Playlist loadPlaylist(String filename,
                                 long maxAgeMillisecs) {
      Playlist newPlaylist = null;

      // Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
      // load.
      playlistLoader = new Playlist.PlaylistLoader();

      if (playlistLoader != null) {
         try {
            // Taken before reading, so the age is measured from the moment loading started.
            long loadTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() ||
                playlistLoader.hasFailed()) {
               return newPlaylist;
            }

            // Example: with a limit of 86,400,000, a load at 1,000,000,000 and a file timestamp of
            // 900,000,000 give an age of 100,000,000, which is over the limit, so the result is
            // STALE; a timestamp later than the load time gives a negative age, which is also
            // STALE.
            if (maxAgeMillisecs > 0l) {
               long loadedPlaylistAgeMillis =
                  loadTimeMillis - playlistLoader.timestamp;
               if ((loadedPlaylistAgeMillis < 0l) ||
                   (loadedPlaylistAgeMillis > maxAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
                  return newPlaylist;
               }
            }

            newPlaylist = playlistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService learns of the playlist before onHandleIntent publishes it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(newPlaylist);
         }catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return newPlaylist;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Replaces the shared playlist that later expand and save requests work on.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;

      return;
   }

   /**
    * Writes the playlist to the named file and broadcasts the saved filename; when the playlist or
    * filename is null or empty, or the write throws, it sets ERROR_SAVING and broadcasts an error
    * instead.
    */
   private void savePlaylist(Playlist playlist,
                             String filename) {
      if ((playlist != null) &&
          (filename != null) &&
          !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);

         // A loader wrapping the playlist does the writing, and keeping it in the field lets
         // onStartCommand mark it cancelled.
         playlistLoader =
            new Playlist.PlaylistLoader(playlist);

         if (playlistLoader != null) {
            try {
               playlistLoader.save(this, filename);

               setStatus(PlaylistStatus.SAVED);

               Intent ii = new Intent();

               ii.setAction(BROADCAST_PLAYLIST_SAVED);
               ii.addCategory(Intent.CATEGORY_DEFAULT);
               ii.putExtra(EXTRA_FILENAME,
                           filename);

               broadcastManager.sendBroadcast(ii);
            }catch (IOException ioe) {
               ioe.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename,
                              null);
            }
         }
      }
      else {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename,
                        null);
      }

      return;
   }

   /**
    * Storing the status lets the static checks see it from other components that hold no reference
    * to this service.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;

      SharedPreferences prefs =
         getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                              Context.MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString(STATUS_KEY, status.name());

            // commit writes synchronously, so a status read right after this call already sees the
            // new value.
            editor.commit();
         }
      }

      return;
   }

   /**
    * Every error broadcast carries the current status name so receivers can tell which step
    * failed; the filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename,
                               String playlistId) {
      Intent ii = new Intent();
      ii.setAction(BROADCAST_ERROR);
      ii.addCategory(Intent.CATEGORY_DEFAULT);

      ii.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         ii.putExtra(EXTRA_FILENAME,
                     filename);
      }

      if (playlistId != null) {
         ii.putExtra(EXTRA_PLAYLIST_ID,
                     playlistId);
      }

      broadcastManager.sendBroadcast(ii);

      return;
   }

   static boolean isExpanding(ContextWrapper context) {
	      PlaylistStatus status = getStatus(context);

	      boolean result = (status == PlaylistStatus.EXPANDING);

	      return result;
	   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * EXPANDING counts as loading here, and isSaving counts it as saving too.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);

      boolean result =
         ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

      return result;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);

      boolean result =
         ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

      return result;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet.
    */
   private static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs =
         context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                                      Context.MODE_PRIVATE);

      if ((prefs != null) &&
          prefs.contains(STATUS_KEY)) {
         status =
            PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                                                   PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   @Override public void onCreate() {
      super.onCreate();

      // Every branch of onHandleIntent broadcasts through this manager, so it must exist before
      // any request is handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      return;
   }

   /**
    * A running load or save is marked cancelled on destroy unless the status is SAVING, which lets
    * a save in progress finish; a running or pending expansion is cancelled.
    */
   @Override public void onDestroy() {
      if ((status != PlaylistStatus.SAVING) &&
          (playlistLoader != null)) {
         if (playlistLoader.isLoading() ||
             playlistLoader.isSaving()) {
            playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
         }
      }

      if ((playlistExpander != null) &&
          (playlistExpander.isRunning() ||
           playlistExpander.isPending())) {
         playlistExpander.cancel();
      }

      super.onDestroy();

      return;
   }

   /**
    * Runs on the worker thread, one intent at a time in arrival order.
    */
   @Override protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is stored before the load so that isLoading reports true while it runs.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing extra means a one-day limit; intents from buildLoadIntent pass 0, which
            // disables the check.
            final long maxAgeMillisecs =
               intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                   MILLISECS_PER_DAY);

            if ((filename != null) &&
                !"".equals(filename)) {
              final  Playlist newPlaylist =
                  loadPlaylist(filename,
                               maxAgeMillisecs);

               // A cancel flag on this service, the loader or the expander turns the outcome into
               // CANCELLED_LOADING even when a playlist was read.
               if ((!cancelled) &&
                   ((playlistLoader == null) ||
                    !playlistLoader.isCancelled()) &&
                   ((playlistExpander == null) ||
                    !playlistExpander.isCancelled())) {
                  if (newPlaylist != null) {
                     if (newPlaylist != null) {
                        final Intent ii = new Intent();

                        ii.setAction(BROADCAST_PLAYLIST_LOADED);
                        ii.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed load leaves
                        // the previous one in place.
                        currentPlaylist = newPlaylist;
                        ii.putExtra(EXTRA_FILENAME,
                                    filename);
                        ii.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);

                        broadcastManager.sendBroadcast(ii);
                     }
                  }
                  else {
                      // A null result without cancellation reports NOT_LOADED with the status that
                      // loadPlaylist left, e.g. STALE or NOT_FOUND.
                      final Intent ii = new Intent();

                     ii.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     ii.addCategory(Intent.CATEGORY_DEFAULT);
                     ii.putExtra(EXTRA_STATUS,
                                 status.name());
                     ii.putExtra(EXTRA_FILENAME,
                                 filename);

                     broadcastManager.sendBroadcast(ii);
                  }
               }
               else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);

                  broadcastError(filename,
                                 null);
               }
            }
            else {
               // Reached when the filename extra is null or empty.
               setStatus(PlaylistStatus.ERROR_LOADING);

               broadcastError(filename,
                              null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);

			    // Expansion starts from the shared current playlist, so it needs an earlier load
			    // or setCurrentPlaylist; without one the request ends in ERROR_EXPANDING with no
			    // ids.
			    Playlist playlistToExpand = currentPlaylist;

			    if (playlistToExpand != null) {
			    String playlistId = playlistToExpand.id;

			    int filesResId =
				     intent.getIntExtra(EXTRA_FILES_RES_ID,
			             0);

			    int titlesResId =
				     intent.getIntExtra(EXTRA_TITLES_RES_ID,
			             0);

			    int descriptionsResId =
			       intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
			                          0);

			    int trackTypesResId =
			       intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
			                          0);

			    Playlist expandedPlaylist = null;

			    String filename = intent.getStringExtra(EXTRA_FILENAME);

			    // An absent filename extra still passes the empty-string check, and savePlaylist
			    // then reports the null filename as an error.
			    boolean saveAfterExpanding =
			       (!"".equals(filename)) &&
			       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                         false);

			    // A cancel received before this point ends the request before any resources are
			    // read.
			    if (cancelled) {
				   setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				   broadcastError(null,
						          playlistToExpand.id);
				   return;
			    }
			    else if (playlistToExpand != null) {
				   Resources resources =
					      getResources();

				   if (resources != null) {
					  playlistExpander =
						 new Playlist.PlaylistExpander(playlistToExpand.id,
											playlistToExpand.name);

					  if (playlistExpander != null) {
						 final String[] filesArray =
							resources.getStringArray(filesResId);

					     final String[] titlesArray =
					        resources.getStringArray(titlesResId);

					     final String[] descriptionsArray =
					        resources.getStringArray(descriptionsResId);

					     final String[] trackTypesArray =
					        resources.getStringArray(trackTypesResId);

					     // Metadata is copied from the source playlist, because the expander is
					     // built from only its id and name.
					     playlistExpander.description =
					        playlistToExpand.description;
					     playlistExpander.image =
					        playlistToExpand.image;
					     playlistExpander.creator =
					        playlistToExpand.creator;
					     playlistExpander.category =
					        playlistToExpand.category;

					     expandedPlaylist =
					        playlistExpander.expand(filesArray,
					                           titlesArray,
					                           descriptionsArray,
					                           trackTypesArray).build();
					  }
				   }
			    }

			    // Cancellation is checked before the result, so a cancelled expander reports
			    // CANCELLED_EXPANDING even when build returned a playlist.
			    if ((playlistExpander != null) &&
			        playlistExpander.isCancelled()) {
				   setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				   broadcastError(null,
						          playlistId);
			    }
			    else if (expandedPlaylist != null) {
					 setStatus(PlaylistStatus.EXPANDED);
					 // AudioService receives the playlist as it was before expansion, while
					 // currentPlaylist and the broadcast use the expanded one.
					 AudioService.onPlaylistExpanded(playlistToExpand);

				    if (expandedPlaylist != null) {
					   Intent ii = new Intent();

					   ii.setAction(BROADCAST_PLAYLIST_EXPANDED);
					   ii.addCategory(Intent.CATEGORY_DEFAULT);

					   currentPlaylist = expandedPlaylist;

					   ii.putExtra(EXTRA_PLAYLIST_ID,
									  expandedPlaylist.id);

					   broadcastManager.sendBroadcast(ii);
				    }

					 // The save runs after the expanded broadcast and the shared playlist update,
					 // and it is passed the expanded playlist.
					 if (saveAfterExpanding) {
					    savePlaylist(expandedPlaylist,
							       filename);
					 }
				  }
				  else {
					 setStatus(PlaylistStatus.ERROR_EXPANDING);

					 broadcastError(null,
									playlistId);
				  }
		     }
			 else {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);

			    broadcastError(null,
						       null);
			 }
		  }
		  else if (ACTION_SAVE_PLAYLIST.equals(action)) {
		     // SAVING is stored before savePlaylist checks its arguments, so an invalid request
		     // goes straight on to ERROR_SAVING.
		     setStatus(PlaylistStatus.SAVING);

		     savePlaylist(currentPlaylist,
			    	      intent.getStringExtra(EXTRA_FILENAME));
		  }
		  else if (ACTION_CANCEL.equals(action)) {
			 // cancelling is handled in onStartCommand()
		  }
	   }

	   return;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still running instead of waiting its turn.
	 */
	@Override public int onStartCommand(Intent intent,
	                                    int flags,
	                                    int startId) {
	   if ((intent != null) &&
	       ACTION_CANCEL.equals(intent.getAction())) {
	      cancelled = true;

	      if (playlistLoader != null) {
	         playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
	      }

	      if (playlistExpander != null) {
	         playlistExpander.cancel();
	      }

	      stopSelf();
	   }

	   // The cancel intent is still passed on to the queue, where onHandleIntent does nothing with
	   // it.
	   return super.onStartCommand(intent,
					               flags,
					               startId);
	}

}
