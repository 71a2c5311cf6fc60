/*
 * Presents one audio playlist as a scrolling list with player controls and drives playback through
 * a bound AudioService, while Audio315402_PlaylistManager loads, expands and saves the playlist in
 * the background and answers with local broadcasts. onStart binds the service and registers the
 * broadcast receivers; onStop saves an expandable playlist, unbinds and unregisters them, so
 * service and manager updates reach the screen only between those two calls. The playlist field is
 * shared by the list adapter, the service, which may end up holding the same object, and the
 * manager, which receives it through a static setter before each intent. AudioServiceReceiver
 * drops any broadcast while isPlayingThisPlaylist is false, and refreshPlayerControls then shows
 * an idle, disabled player. Shuffle and repeat choices persist in shared preferences, and a long
 * press menu per track leads through permission checks to setting sounds, sharing, track info
 * dialogs and cache actions.
 */
package com.norbefen.djdangdut;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbefen.djdangdut.Playlist.RepeatMode;
import com.norbefen.djdangdut.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons, as the TrackClickListener for row taps that
 * play a track, and as the ContextMenuListener that builds each row's long press menu; the group
 * ids chosen there come back in onContextItemSelected.
 */
public class Audio315402 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * One checker shared by all instances of this activity; isParentReachable asks it, with the
	 * key material, whether a parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Resource id of the app name, -1 until onCreate asks AppConfig for it; the share paths use it
	 * to build a fallback text when a track gives none.
	 */
	int appNameResId = -1;
	
	/** Code of permission requested. */
	private int permissionRequestType = -1;
	/**
	 * Together with permissionRequestType, remembers which sound to set (1 ringtone, 2
	 * notification, 3 alarm) and for which track while a permission prompt or the system settings
	 * screen is open; -1 in either field means nothing is pending.
	 */
	private int permissionTrackIndex = -1;
	
	/** Background color applied to the music controls. */
	private int toolbarColor;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Obtained in onCreate; onStart registers the receivers through it and onStop unregisters
	 * them, so these broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/** Toast reused for short status messages. */
	private Toast toast = null;
	
	/** Color of active controls. */
	private int activeColor = -536870913;

	/** Color of inactive controls. */
	private int inactiveColor = -536870913;

	/**
	 * Set when the binding connects and cleared in onDestroy; it is null until the first
	 * connection, so callers null-check it.
	 */
	private AudioService audioService;
	/** Tells whether activity is bound to AudioService or not. */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind a second time while
	 * the connection is still pending and onStop unbinds even if onServiceConnected never ran.
	 */
	private boolean serviceBindRequested = false;
	
	private boolean cacheBound;
	/**
	 * Filled by cacheServiceConnection; while it is null, the download and delete menu actions
	 * fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * Each receiver field is non-null only while its receiver is registered: onStart creates and
	 * registers it when null, onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/** Syncs cache states with the playlist items. */
	private CacheSyncTask cacheSyncTask;
	
	// for track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view, taken in onSaveInstanceState and
	 * reapplied in onPrepareDialog so a rotation keeps the reading position; 0 for a newly shown
	 * dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for dialog 2, filled by fillTrackInfo or by the TrackInfoListener; onPrepareDialog
	 * hides the heading, divider and text of any field that is null or empty, and a missing title
	 * falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 shows; saved in the bundle so
	 * onCreate knows a fetch was under way, and cleared when a result arrives, the asset cannot be
	 * opened or the dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled with interruption allowed when dialog 3 is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri whose shoutcast status fetch last failed with code -1 or -3; isNewHtml compares against
	 * it, so asking again for that uri opens the info dialog without a new fetch. It is written
	 * from the fetch listener, saved in the bundle, and volatile so the write is visible across
	 * threads.
	 */
	volatile String lastBadHtml;
	
	/** Tells whether the playlist needs expanding by the playlist manager. */
	private boolean playlistExpandable;
	
	/** Tells whether the first track should start playing once the service is ready. */
	private boolean refreshPending;
	
	/** Tells whether configuration is changing right now, e.g. device is rotating. */
	private boolean configChanging;
	
	/** Used to display the list of tracks of this playlist. */
	protected RecyclerView recyclerView;
	/**
	 * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistView can
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	
	/** Menu item used to display an animated progress icon. */
	private MenuItem refreshMenuItem;
	
	/** Tells whether the refresh spinner should start once the menu item exists. */
	private boolean progressPending;
	
	/** Tells whether the option menu allows to refresh feed. */
	private boolean needRefresh;
	
	/** Tells whether track info is being displayed. */
	boolean showingTrackInfo;
	
	/**
	 * The shown playlist; replaced by the manager's result on load or expand, or by the service's
	 * own object in onServiceConnected when both describe the same playlist, so it may be shared
	 * with AudioService.
	 */
	private Playlist playlist;
	private AudioCacheApi playlistLoader;
	
	/* Cached UI elements. */
	private SeekBar seekBar;
	/**
	 * Views cached on first lookup by the set*Text helpers; onStop clears trackTitleView and
	 * seekBar, so those two are looked up again after a restart.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/** Last status this activity set for title of player. */
	private String statusText;
	
	/**
	 * Feature switches, all true here; the first four gate the matching long press menu entries
	 * and their handlers, and shareActionVisible decides whether the share item stays in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	
	/**
	 * Visibility that the next blink tick applies to the current time; it starts false, so the
	 * first tick hides the time.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Handler bound to the thread that constructs the activity, the main thread; fetch callbacks
	 * post through it so dialog changes run there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation read at the end of onCreate, -1 if no display was returned.
	 */
	private int displayRotation = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once, by
	 * onServiceConnected or by refreshPlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// Activity type name for analytics; getAnalyticsEventName derives its event name from the
		// same word.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio315402_activity_title);
	}

	/**
	 * Binding callbacks for AudioService. On connect the activity either adopts the service's
	 * playlist or hands over its own, then starts any pending autoplay; the bindService calls in
	 * onStart and playTrack both use this connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is reached through the binder's serviceReference; the null checks below
			// cover a reference that yields null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();	
			serviceBound = true;

			// Runs before the playlist exchange below, so seek bar, times and buttons reflect
			// whatever the service is already doing.
			refreshPlayerControls();
			
			if( audioService != null ) {
				// A paused service on this playlist makes the current time blink, as a Paused
				// broadcast would.
				if( isPlayingThisPlaylist() ) {
					if( audioService.getState() == AudioService.PlaybackState.Paused ) {
						if( blinkTask != null ) {
							blinkTask.start();
						}
					}
				}
			}
			
			if( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so the else branch hands this
				// activity's playlist over.
				if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					// If same playlist, let's assume it's the same one we were playing
					if( playlist.isSamePlaylist(servicePlaylist) ) {
						// Adopting the service's object means the list and the service share one
						// current index and playback state, so the adapter is pointed at the same
						// object.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false); 
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false); 
				}
	    	    
    	    	// autoPlayTrack takes precedence over refreshPending; both end up reset, so a
    	    	// later reconnection does not start the same track again.
    	    	if( autoPlayTrack >= 0 ) {
    	    		playTrack(autoPlayTrack);
    	    		autoPlayTrack = -1;
    	    		refreshPending = false;
    	    	}
    	    	else if( refreshPending ) {
    	    		playTrack(0);
    	    		refreshPending = false;
    	    	}
			}
			
			// Indicators come from the stored preferences, not from the service, so they match
			// what the options menu checks.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

		@Override
		public void onServiceDisconnected( ComponentName arg0 ) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
    };

	/**
	 * Binding callbacks for AudioCacheService: on connect it switches the service to
	 * audio_cache.dat and then asks it to load Audio315402_cache.dat, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        	cacheBound = true;
        	audioCacheService.switchToFile("audio_cache.dat");
        	audioCacheService.requestLoad("Audio315402_cache.dat");
        }

		@Override
		public void onServiceDisconnected( ComponentName arg0 ) {
			// Losing the cache service also drops playlistLoader.
			cacheBound = false;
			playlistLoader = null;
		}
    };
    
	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The view may not be looked up yet; once it is, each tick applies blinkVisible and
			// flips it, so the time alternates between visible and hidden for as long as blinkTask
			// runs.
			if( timeCurrentView != null ) {
				if( blinkVisible ) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
    
	/**
	 * Builds the share text for a track: title, then album, artist and year in parentheses, then
	 * the uri when shareable, all wrapped in listening_to. Without a title only the uri is used,
	 * with no shareable check. A null item, or one with neither title nor uri, yields an empty
	 * string, which callers replace with the app name text.
	 */
	private String describeItem(AudioItem item) 
    {
    	String text = "";
    	
    	if( item != null ) {
    		if( (item.title != null) && (item.title.length() > 0) ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				
				text = item.title;
				
				// If album, artist or year present, let's add that.
				if( haveAlbum || haveArtist || haveYear ) {
					// Only present fields are joined by commas; e.g. title Song, no album, artist
					// Ann and year 1999 give Song (Ann, 1999), and album Best with year 1999 but
					// no artist gives Song (Best, 1999).
					text += " (";
					if( haveAlbum ) {
						text += album;
						if( haveArtist ) {
							text += ", " + artist;
						}
						if( haveYear ) {
							text += ", " + year;
						}
					}
					else if( haveArtist ) {
						text += artist;
						if( haveYear ) {
							text += ", " + year;
						}
					}
					else if( haveYear ) {
						text += year;
					}
					text += ")";
				}
				
				if( item.isShareable() ) {
					if( text.length() > 0 ) {
						text += " ";
					}
					text += item.uri;
				}
			}
    		else {
		    	if( (item.uri != null) && (item.uri.length() > 0) ) {
		    		text = item.uri;
		    	}
			}
    	}
    	
    	// A non-empty text is wrapped in listening_to; an empty one is returned as is.
    	return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    
    /**
     * Checks permission to write external storage - needed to manipulate 
     * sounds. If not allowed yet, it requests it.
     */
    private void requestSetSound( int id, int trackIndex ) {
    	// Stored before any prompt because the outcome arrives later, in
    	// onRequestPermissionsResult or a dialog callback, which read the sound type and track
    	// back from these fields; the sound type id also serves as the permission request code.
    	permissionRequestType = id;
    	permissionTrackIndex = trackIndex;
    	
    	// Three outcomes: storage writing is already granted, so the sound is set at once; the
    	// system advises a rationale, so an explanation dialog comes first; or the permission is
    	// requested directly.
    	if( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                		!= PackageManager.PERMISSION_GRANTED ) 
        {        	
    	    // Should we show an explanation?
    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

    	    	showPermissionDialog(getString(R.string.file_save_permission_request),
    	    		new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int i )
                        {
                            switch( i )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Requests with permissionRequestType as the code, so
                                    // onRequestPermissionsResult maps codes 1, 2 and 3 back to
                                    // sound types.
                                    ActivityCompat.requestPermissions(Audio315402.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining, or any other button, drops the pending request.
                                    permissionRequestType = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                default:
                                    permissionRequestType = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialogIntreface )
                        {
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                        }
                    });
    	    }
            else {
        	    // No explanation needed, we can request the permission.
    	    	ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
    	    }
        }
    	else {
    		// Permission has already been granted
    		switch( id ) {
    		// Ids 1, 2 and 3 match the long press menu groups; any other id sets nothing, and the
    		// pending fields are cleared either way.
    		case 1:
    			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case 2:
    			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case 3:
    			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
    			break;
    		}
        	permissionRequestType = -1;
        	permissionTrackIndex = -1;
    	}
    }
    
    /**
     * One listener serves both buttons and tells them apart by the button constant it receives;
     * the cancel listener covers back presses and taps outside, which reach neither button.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
    	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Asks SetRingtoneService to install the track as ringtone, notification
     * or alarm sound.
     */
	private void setRingtone(int index, int type) {
    	// Checks in order that external storage is mounted, a playlist exists, the index is valid
    	// and the item is not a live stream; the first failed check shows a long toast and stops.
    	// Otherwise SetRingtoneService receives the item, the playlist folder and the
    	// RingtoneManager type.
    	if( "mounted".equals(Environment.getExternalStorageState()) ) {
	    	if( playlist != null ) {
	    		AudioItem item = null;
	    		if( playlist.isValidIndex(index) ) {
	    			item = playlist.getItem(index);
	    		}
	    		if( item != null ) {
	    			if( item.type.isLiveStream() ) {
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		        	}
	    			else {
	    				// A ringtone needs a phone radio, notification and alarm sounds do not;
	    				// e.g. on a device with PHONE_TYPE_NONE a notification sound is passed on,
	    				// but a ringtone shows unable_to_set_ringtone_on_wifi.
	    				if( hasPhoneRadio() || (type != RingtoneManager.TYPE_RINGTONE) ) {
			    			Intent i = new Intent(this, SetRingtoneService.class);
			    			i.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", type);
			    			startService(i);
			    		}
			    		else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    		}
		    		}
	    		}
	    		else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; setRingtone is called with the three types
	 * handled here, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName( int type ) {
		int resId;
		switch( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if( "com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			}
			else if( "com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
    }
    
	/**
	 * Updates the player controls from AudioService broadcasts; a broadcast is acted on only while
	 * the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();

			// No update is needed unless we get updates that pertain current playlist.
			if( !isPlayingThisPlaylist() ) {
				return;
			}

			if( "com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action) ) {
				// The STATE extra must be the name of a PlaybackState constant, since Enum.valueOf
				// throws for null or unknown names.
				String stateString = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
				intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

				switch( AudioService.PlaybackState.valueOf(stateString) ) {
					// Preparing counts as playing for the buttons, so pause shows before sound
					// starts; seek bar and current time go back to zero.
					case Preparing:
						if( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// refreshPlayerControls re-reads duration and position and restarts the
						// once-a-second progress updater.
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if( blinkTask != null ) {
							blinkTask.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again before resetting.
						if( seekBar == null ) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless it already shows no_track, which then stays
						// in place.
						if( (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();  // for state changes
				}
			}
			else if( "com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action) ) {
				// The position uses the same unit as the seek bar maximum, which comes from
				// getDuration, and TimeFormatter turns it into the time text.
				if( seekBar != null ) {
					int longPosition = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
					seekBar.setProgress(longPosition);
					setCurrentTimeText(TimeFormatter.format(longPosition));
				}
			}
			else if( "com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String npt = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty one is blanked while the service is
				// stopped, unless the title already shows no_track; e.g. stopped with title Song
				// and text Song gives an empty title.
				if( (npt == null) || (npt.length() == 0) ) {
					npt = getString(R.string.no_track);
				}
				else if( audioService != null ) {
					if( audioService.getState() == AudioService.PlaybackState.Stopped ) {
						if( (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
							npt = "";	
						}
					}
				}
				
				setTrackTitle(npt);
			}
			else if( "com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action) ) {
			}
			else if( "com.norbefen.djdangdut.broadcast.ERROR".equals(action) ) { 
				// Error messages replace the title; a missing message changes nothing.
				String error = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
				if( error != null ) {
					setTrackTitle(error);
				}
			}
		}
    }
	
	/**
	 * Carries the service's current track over to the given playlist and 
	 * hands that playlist to the service.
	 */
	private void mergeServicePlaylist( Playlist pl ) {
		// The service keeps its playlist only when it is another one that does not match pl. When
		// it is missing, it gets pl. When it is this activity's playlist or matches pl, it also
		// gets pl, with the playing track carried over. Both callers assign playlist = pl first,
		// so isEqualTo compares the service's playlist with pl itself.
		if( (audioService != null) && (pl != null) ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if( servicePlaylist != null ) {
				Playlist.prepareForMerge();
				if( !servicePlaylist.isEqualTo(playlist) ) {
					if( !servicePlaylist.isSamePlaylist(pl) ) {
						return;
					}
					// Starts from the service's current index; when it is -1 or its item differs
					// from the service's current item, the item is looked up in pl, first as an
					// item, then by uri. Example: service index 2 while the current item sits at 5
					// in pl gives 5; an item found in neither form leaves -1, which isValidIndex
					// rejects, so pl keeps its own index.
					int index = servicePlaylist.getCurrentIndex();
					if( (index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
						// current index does not point to the current item, look it up
						AudioItem currentItem = audioService.getCurrentItem();
						if( currentItem != null ) {
							index = pl.indexOf(currentItem);
							if( index == -1 ) {
								index = pl.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if( pl.isValidIndex(index) ) {
						pl.setCurrentIndex(index);
					}
				}
				// pl takes over the service's playback state, so rows drawn from pl reflect it.
				pl.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(pl);
			audioService.startIndex = 0;
		}
	}
	
    /**
     * Reacts to playlist manager broadcasts: a loaded or expanded playlist replaces the shown one,
     * a missing saved playlist triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if( "com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before playlist is replaced, so it compares against the playlist shown
				// so far; a service without a playlist also counts.
				boolean playingThisOne = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// Read before the replacement so the new playlist is given the user's stored
				// shuffle and repeat choices.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				// getCurrentPlaylist hands over the manager's result. Null means there is none,
				// and the broadcast then changes nothing.
				Playlist pl = Audio315402_PlaylistManager.getCurrentPlaylist();
				if( pl != null ) {
					playlist = pl;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
	        		
					mergeServicePlaylist(playlist);
				
					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());  
					updateRepeatIndicator(getRepeatMode());
					
					// Written back through the manager right after loading; the answer arrives as
					// PLAYLIST_SAVED or ERROR.
					savePlaylist();
					
					// When playingThisOne holds, the service ends up with the new object whatever
					// mergeServicePlaylist decided.
					if( playingThisOne ) {
						// Apply any changes to playlist.
		    	    	audioService.setPlaylist(playlist);
		    	    	audioService.startIndex = 0;
					}
					
					// Controls are refreshed last, after the service holds its final playlist.
					refreshPlayerControls();
					
					if( audioService != null ) {
						if( isPlayingThisPlaylist() ) {
							if( audioService.getState() == AudioService.PlaybackState.Paused ) {
								if( blinkTask != null ) {
									blinkTask.start();
								}
							}
						}
					}
				}
			}
			else if( "com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No usable saved playlist, expand it again.
				loadPlaylistFromManager();
			}
			else if( "com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, because
				// loadPlaylistFromManager asked the manager to save after expanding.
				boolean playingThisOne = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        		RepeatMode currentRepeatMode = getRepeatMode();
        		ShuffleMode currentShuffleMode = getShuffleMode();
        		Playlist pl = Audio315402_PlaylistManager.getCurrentPlaylist();
        		if( pl != null ) {
					playlist = pl;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					mergeServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());  
					updateRepeatIndicator(getRepeatMode());
					
					if( playingThisOne ) {
						// Apply any changes to playlist.
		    	    	audioService.setPlaylist(playlist);
		    	    	audioService.startIndex = 0;
					}
				}
        		
        		// The spinner stops even when the manager returned no playlist.
        		stopRefreshSpinner();
			}
			else if( "com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			}
			else if( "com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
				// action here, ending the spinner that loadPlaylistFromManager started.
				String status = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
				if( status != null ) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch( ps ) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
    }
	
	/**
	 * Reuses one Toast, so a new message replaces the text of one still showing instead of queuing
	 * behind it; null or empty messages are ignored.
	 */
	private void showToast( String message ) {
		if( (message != null) && (message.length() > 0) ) {
			if( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}			
	}
	
	/** Applies theme colors to control selectively. */
	private void applyThemeColors( int color ) 
	{
		// A color of -1 means use the toolbar theme's text color; if that theme attribute does not
		// resolve, activeColor keeps its current value. inactiveColor then becomes a dimmed form
		// of activeColor, or stays equal to it without a theme.
		if( color == -1 ) {
			int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if( toolbar_theme != 0 ) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbar_theme));
				activeColor = color;
			}
		} 
		else {
			activeColor = color;
		}
		inactiveColor = activeColor; // Initialize and later override when there is something to compare the color with.
		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if( toolbar_theme != 0 ) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, toolbar_theme), activeColor);
		}
		
		// Buttons, title and times take activeColor; the shuffle and repeat indicators start with
		// inactiveColor and are recolored per mode by the update*Indicator methods.
		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if( playButtonView != null ) {
			playButtonView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if( pauseButtonView != null ) {
			pauseButtonView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if( textView != null ) { 
			textView.setTextColor(activeColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if( textView != null ) { 
			textView.setTextColor(activeColor);
		}
		
	    ImageView prev = (ImageView)findViewById(R.id.prev);
		if( prev != null ) {
			prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

	    ImageView next = (ImageView)findViewById(R.id.next);
		if( next != null ) {
			next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
	    ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
		if( shuffleMode != null ) {
			shuffleMode.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

	    ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
		if( repeatMode != null ) {
			repeatMode.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	    
		textView = (TextView)findViewById(R.id.time_total);
		if( textView != null ) { 
			textView.setTextColor(activeColor);
		}
	}
	
	private void updatePlayPauseButtons( boolean isPlayingOrPreparing ) 
	{
		// The pause button shows only while this playlist plays or prepares, and play shows
		// otherwise, so exactly one of the two is visible whenever both views exist.
		boolean showPause = isPlayingOrPreparing && isPlayingThisPlaylist();
		
		if( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null ) {
    		if( showPause ) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
		}

		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
    		if( showPause ) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
		}
	}
	
	/**
	 * Used when canWriteSettings is false. The OK button opens the system screen for this
	 * package's write settings grant with request code 50, and onActivityResult then resumes with
	 * requestSetSound using the stored type and track.
	 */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex ) {
    	permissionRequestType = requestCode;
    	permissionTrackIndex = trackIndex;
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i )
                {
                    switch( i )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.norbefen.djdangdut"));
                            Audio315402.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                        default:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialogIntreface )
                {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
            });
    }
	
	/**
	 * From API 23 changing system settings needs a separate user grant; earlier versions need
	 * none.
	 */
	private boolean canWriteSettings() {
	    if( Build.VERSION.SDK_INT >= 23 ) {
	    	return Settings.System.canWrite(this);
	    }
	    else {
	    	return true;
	    }
	}
	
	private void setTrackTitle( String title ) {
		statusText = title; // Remember it in case activity gets refreshed.
		if( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	} 
	
	private void setCurrentTimeText( String time ) {
		if( timeCurrentView == null ) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if( timeCurrentView != null ) {
			timeCurrentView.setText(time);
		}
	} 
	
	private void setTotalTimeText( String time ) {
		if( timeTotalView == null ) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if( timeTotalView != null ) {
			timeTotalView.setText(time);
		}
	} 
	
	/**
	 * Does nothing before the time view has been looked up; otherwise stops the blinking and
	 * leaves the time visible so it is not stuck hidden.
	 */
	private void stopBlinking() {
		if( blinkTask != null ) {
			if( timeCurrentView != null ) {
				blinkTask.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Marks the track current in the playlist, then, if the adapter has that item and the service
	 * is bound, gives the service the playlist and sends it a play intent carrying the index.
	 * Without a service only the current index changes.
	 */
	private void playTrack( int trackIndex ) 
	{
		if( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		// Get the requested item from the list.
		AudioItem item = null;
		// The item comes from the adapter, so before refreshPlaylistView has set one, nothing is
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if( adapter != null ) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		
		if( (item != null) && (audioService != null) ) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
	    		
			// Start playing the requested track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
			startService(intent);
	
			// Bind audioService. If it was already bound, refresh controls.
			trackTitleView = null;
			// The same play intent is used to bind; an already bound service just gets its
			// controls refreshed, and its STATE_CHANGED broadcasts update the rest.
			if( !serviceBound ) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerControls();
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to this playlist, to the service's playlist, to the indicator and to
	 * the PLAYLIST_MODE preference that getShuffleMode reads, then shows the toast if one is
	 * given. Choosing SHUFFLE with a playlist present reshuffles it each time.
	 */
	private void setPlaylistMode( ShuffleMode mode, String toastMessage ) 
	{
		if( playlist != null ) {
			playlist.shuffleMode = mode;
        	if( mode == ShuffleMode.SHUFFLE ) {
        		playlist.shuffle();
        	}
		}
		// The service's playlist may be this same object or a separate one; its mode is set either
		// way.
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if( audioServicePlaylist != null ) {
			audioServicePlaylist.shuffleMode = mode;
			// Shuffle the service's copy too unless it already has this playlist's order.
			if( (mode == ShuffleMode.SHUFFLE) && ((playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true) ) {
				audioServicePlaylist.shuffle();
	        }
	    }
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				// commit stores the value before returning, so the next getShuffleMode call
				// already sees it.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if( (toastMessage != null) && (toastMessage.length() > 0) ) {
			showToast(toastMessage);
		}
    }

    /**
     * Does for repeat what setPlaylistMode does for shuffle: service, playlist, indicator and the
     * REPEAT_MODE preference, which getRepeatMode reads back.
     */
    private void setRepeatMode( RepeatMode mode, String toastMessage ) 
    {
    	if( audioService != null ) {
    		audioService.setRepeatMode(mode);
		}
    	if( playlist != null ) {
    		playlist.repeatMode = mode;
		}
    	updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if( (toastMessage != null) && (toastMessage.length() > 0) ) {
			showToast(toastMessage);
		}
    }
    
	/**
	 * Tells whether audio service is playing THIS playlist (as opposed to 
	 * another one, or no playlist at all).
	 */
    private boolean isPlayingThisPlaylist() {
    	// playlist.isSamePlaylist decides this. A null playlist or service gives false.
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * SEQUENTIAL shows the plain shuffle icon in inactiveColor, SHUFFLE keeps the current icon in
     * activeColor, and any other value gets the plain icon in inactiveColor.
     */
    private void updateShuffleIndicator( ShuffleMode suffleMode ) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if( button != null ) {
			int newColor = inactiveColor;
			switch( suffleMode ) {
			case SEQUENTIAL:	
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				newColor = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			
			button.setColorFilter(newColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
    }
    
    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon, both in activeColor; the last setColorFilter call decides the tint.
     */
    private void updateRepeatIndicator( RepeatMode repeatMode ) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if( button != null ) {
			int newColor = inactiveColor;
			switch( repeatMode ) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				newColor = activeColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				newColor = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(newColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
    }
    
    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName() 
	{
    	return ("Audio".toLowerCase()) + "_event";
    }
    
    /**
     * Asks the playlist manager to expand the playlist from the track 
     * resources and save it afterwards.
     */
	private void loadPlaylistFromManager() 
	{
		// The playlist skeleton is handed over through setCurrentPlaylist before the service
		// starts, so the manager finds it when the intent arrives. Its storage key equals the one
		// used when onCreate builds the playlist directly. The result arrives as
		// PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
		Intent intent = new Intent("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio315402_PlaylistManager.class);
		// The skeleton carries the storage path, the source, the current modes and the class name
		// as playlist id; the track resource arrays travel as intent extras for the manager to
		// expand.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio315402/playlist_795908_547916_315402";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio315402_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315402_track_files);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315402_track_titles);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315402_track_descriptions);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315402_track_types);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio315402_playlist.json");
		// Asks the manager to save the expanded playlist to Audio315402_playlist.json, the same
		// file the LOAD in onCreate reads.
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The spinner runs until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, arrives.
		startRefreshSpinner();
	}
	
	/**
	 * Shows playlist in the list, creating the adapter on the first call and swapping its playlist
	 * on later ones, scrolls back to the saved row, then starts any pending autoplay. It returns
	 * early before onCreate has set up the list.
	 */
	private void refreshPlaylistView() 
	{
		if( recyclerView == null ) {
			return;
		}
		if( recyclerView.getAdapter() == null ) {
	        recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
	        		playlist,
	        		R.layout.audio_list_row_audio315402));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to same position where it was before rotation. 
		SharedPreferences prefs = getPreferences(0);
		if( prefs != null ) {
			// listIndex is written by savePlaybackState into this activity's own preferences; 0
			// when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if( layoutManager != null ) {
			    layoutManager.scrollToPosition(index);
			}
		}
	
		if( (playlist != null) && (audioService != null) ) 
		{
			// Auto-play starts only when the service is stopped, or is paused on another
			// playlist. A pending track is dropped either way.
			if( autoPlayTrack >= 0 ) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {	
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
    		else if( !refreshPending ) {
    			// With nothing pending there is no playback to start.
    			return;	
    		}
			else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {		
					playTrack(0);
				}
    		}

    		refreshPending = false;
		}
	}
	
	private void startRefreshSpinner() 
	{
		// When the menu item does not exist yet, progressPending records the request, and
		// onCreateOptionsMenu starts the spinner once it finds the item.
		boolean isPending = refreshMenuItem == null;
		if( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			isPending = false;
		}
		progressPending = isPending;
	}
	
	private void stopRefreshSpinner() 
	{
		// Also clears progressPending, so a later menu creation does not start the spinner again.
		if( refreshMenuItem != null ) { 
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	
	/**
	 * Preferences file that holds the shuffle and repeat choices, separate from the per-activity
	 * getPreferences(0) file that holds list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Returns this playlist repeat mode preference. */
	private RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, and RepeatMode.valueOf throws if the stored name is not
		// a constant; the playlist, service and OFF fallbacks apply only when no preferences
		// object is returned. Example: nothing stored yields OFF, and after choosing repeat all
		// the call yields ALL_TRACKS.
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if( mode == null ) {
			if( playlist != null ) {
				mode = playlist.repeatMode;
			}
			else if( audioService != null ) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/** Returns this playlist shuffle mode preference. */
	private ShuffleMode getShuffleMode() {
		// Same lookup for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL.
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if( mode == null ) {
			if( playlist != null ) {
				mode = playlist.shuffleMode;
			}
			else if( audioService != null ) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private void savePlaybackState() {
		// Check that list is initialized for real.
		if( layoutManager != null ){ 
		    // Saves the first fully visible row, or 0 when none is fully visible and -1 comes
		    // back; refreshPlaylistView scrolls back to it.
		    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if( index == -1 ) {
		    	index = 0;
		    }
		    SharedPreferences prefs = getPreferences(0);
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
				    editor.putInt("listIndex", index);
				    if( playlist != null ) {
				    	// Playback state name and current index are saved too, but only when a
				    	// playlist exists.
				    	editor.putString("playerState", playlist.playbackState.name());
				    	editor.putInt("currentTrack", playlist.getCurrentIndex());
				    }
				    editor.commit();
				}
			}
		}
	}
	
	@Override
	public void onTrackClick(int trackIndex) 
	{
		// Negative indexes are ignored.
		if( trackIndex < 0 ) {
			return;
		}
		
		playTrack(trackIndex);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/** Fills the track info fields from the item and its shoutcast info. */
	private void fillTrackInfo( AudioItem item, ShoutcastInfo info ) {
		String shoutcast = "";
		// empty() is compared by identity, so only that shared instance counts as no info. Example:
		// title "Song" with description "Live" becomes "Song", a blank line, then "Live".
		if( (info != null) && (info != ShoutcastInfo.empty()) ) {
			String eol = System.getProperty("line.separator");	
			trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + eol + eol + info.getSongTitle()) : item.title;
			// A non-zero status reads as online; the following lines give listener counts, peak,
			// maximum and bitrate, one per line with no separator after the last.
			shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
			shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;  
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;  
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;  
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
		}
		
		trackInfoShoutcast = shoutcast;
		// Shoutcast info carries no artist, album or year, so those sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Called with a fetch result; clears the task and pending item, then on the handler's thread
	 * closes progress dialog 3, fills the fields and shows info dialog 2 scrolled to the top.
	 */
	private void showTrackInfo( AudioItem item, ShoutcastInfo info ) {
		trackInfoTask = null;
		pendingItem = null;

		final AudioItem itemToShow = item;
		final ShoutcastInfo infoToShow = info;
		if( handler != null ) {
			handler.post(new Runnable() {
				@Override
	            public void run() 
	            {
                	removeDialog(3);
                	fillTrackInfo(itemToShow, infoToShow);
        			trackInfoScrollY = 0;
        			showingTrackInfo = true;
        			showDialog(2);
                	isNewHtml(itemToShow.uri);
	            }
	        });	
		}
	}
	
	/** Tells whether the uri differs from the last one without a usable page. */
	private boolean isNewHtml( String uriFrom ) {
		boolean newHtml = (uriFrom != null) 
				&& !uriFrom.equals(lastBadHtml);
		return newHtml;
	} 
	
	/**
	 * The group id names the action and the item id carries the row position: 6 track info (only
	 * when the item exists), 1 ringtone (only with a phone radio), 2 notification, 3 alarm, 4
	 * share. The same numbers drive onContextItemSelected and double as sound ids and permission
	 * request codes in requestSetSound.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) 
	{
    	if( playlist != null ) {	// otherwise ignore
			if( playlist.isValidIndex(position) ) {
				AudioItem item =  playlist.getItem(position);
	    		if( item != null ) {
	    			menu.setHeaderTitle(item.title);
	    			menu.add(6, position, 0, R.string.audio_context_menu_track_info);	
	    		}
	    		else {
	    			menu.setHeaderTitle(R.string.audio_context_menu_title);
	    		}

	    		if( ringtoneEnabled ) {
	    			if( hasPhoneRadio() ) {
	    				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    			}
	    		}
	    		if( notificationEnabled ) {
	    			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    		}
	    		if( alarmEnabled ) {
	    			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    		}
				if( shareEnabled ) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
    	}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) 
	{
		// An item id of -1 goes straight to the base class.
		int index = aItem.getItemId();
		if( index != -1 ) {
			// The item id is the track index.
			switch( aItem.getGroupId() ) {
			// Track info: the item becomes pendingItem and dialog 3 opens; onPrepareDialog then
			// starts the fetch for it.
			case 6:
				if( playlist != null ) {
					AudioItem item = playlist.getItem(index);
					if( item != null ) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
    			return true;
			// Sound items first need the write settings grant, then storage permission, before
			// setRingtone runs; each step resumes with the stored type and index.
			case 1:  
    			if( ringtoneEnabled ) {
    				if( canWriteSettings() ) {
    					requestSetSound(1, index);
    				}
    				else {
    					requestWriteSettingsPermission(1, index);
    				}
    			}
				return true;
			case 2:
    			if( notificationEnabled ) {
    				if( canWriteSettings() ) {
    					requestSetSound(2, index);
    				}
    				else {
    					requestWriteSettingsPermission(2, index);
    				}
    			}
				return true;
			case 3:
    			if( alarmEnabled ) {
    				if( canWriteSettings() ) {
    					requestSetSound(3, index);
    				}
    				else {
    					requestWriteSettingsPermission(3, index);
    				}
    			}
				return true;
			// Shares describeItem's text, or the app name text when that is empty, through a plain
			// ACTION_SEND intent.
			case 4:
				if( shareEnabled ) {
					Intent intent = null;
					
					if( playlist != null ) {
		    			AudioItem item = playlist.getItem(index);
		    			if( item != null ) {
				    		String description = describeItem(item);
				    		if( description.length() == 0 ) {
				    			description = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
				    		}
				    		
				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, description);
		    			}
		    			else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    			}
		    		}
		    		else {
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		
		    		if( intent != null ) {
		    	    	startActivity(intent);
					}
				}
    			return true;
    		// Download and play: for a downloadable, non-live item, a play intent for this track,
    		// naming the playlist and manager prefix and carrying a pending load of the saved
    		// playlist, is wrapped in a PendingIntent that the cache service gets to start
    		// playback after downloading. Each PendingIntent gets a fresh IdGenerator request
    		// code, so they are kept apart.
    		case 11:
    			if( playlist != null ) {
	    			AudioItem item = playlist.getItem(index);
	    			if( (item != null) && item.isDownloadable() && !item.type.isLiveStream() ) {
		    			int requestCode = IdGenerator.next(); 
			    		Playlist pl = playlist;
			    		String title = item.title;
		    			
		    			Intent intent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this, AudioService.class);
		    			intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", index);
		    			intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
		    			if( pl != null ) {
		    				intent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", pl.id);
		    			}
		    			intent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio315402_PlaylistManager.getActionPrefix());
		    			if( (title != null) && !title.isEmpty() ) {
			    			intent.putExtra("com.norbefen.djdangdut.extra.TITLE", title);	
			    		}
		    			
		    			Intent loadIntent = Audio315402_PlaylistManager.createLoadIntent(this, "Audio315402_playlist.json");
		        		PendingIntent loadPending = PendingIntent.getService(
		        				this,
		        				IdGenerator.next(),
		        				loadIntent,
		        				0);
		        		intent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT", loadPending);
		    			
		    			PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);

		    			// A bound cache service gets the download directly; otherwise the DOWNLOAD
		    			// intent starts it with autoplay on.
		    			if( pending != null ) {		
		    				if( audioCacheService != null ) {
		    					audioCacheService.startDownload(item.uri, false, true, pending);
		    				}
		    				else {
		    					Intent i = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		    					i.putExtra("com.norbefen.djdangdut.extra.FROM_URI", item.uri);
		    					i.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
		    					i.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", pending);
		    					startService(i);
		    				}
		    				
		    				getAnalyticsEventName();
		    				getActivityTitleForAnalytics();
		    			}
		    			else {
		    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    			}
	    			}
    			}
    			return true;
    		// Download only, for the same kinds of items, with autoplay off when sent as an
    		// intent.
    		case 12:
    			if( playlist != null ) {
	    			AudioItem item = playlist.getItem(index);
	    			if( (item != null) && item.isDownloadable() && !item.type.isLiveStream() ) {
		    			if( audioCacheService != null ) {
		    				audioCacheService.downloadFile(item.uri);
		    			}
		    			else {
	    					Intent i = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    					i.putExtra("com.norbefen.djdangdut.extra.FROM_URI", item.uri);
	    					i.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
	    					startService(i);
    					}
	    			}
    			}
    			return true;
    		// Cancelling needs a bound cache service; without one nothing happens.
    		case 13:
    			if( (playlist != null) && (audioCacheService != null) ) {
	    			AudioItem item = playlist.getItem(index);
	    			if( item != null ) {
	    				audioCacheService.cancelDownload(item.uri);
	    			}
    			}
    			return true;
    		// Deletes the cached copy through the bound service or a DELETE intent.
    		case 19:
    			if( playlist != null ) {
	    			AudioItem item = playlist.getItem(index);
					if( item != null ) {
						if( audioCacheService != null ) {
							audioCacheService.deleteCache(item.uri);
						}
						else {
							Intent i = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.norbefen.djdangdut.extra.FROM_URI", item.uri);
							startService(i);
						}
					}
				}
		    	return true;
    		// Both ids play the track, as a row tap does.
    		case 14:
    		case 15: 
		    	playTrack(index);	
		    	getAnalyticsEventName();
		    	getActivityTitleForAnalytics();
    			return true;
    		// Pause and stop act only when the service is on this playlist and this row is its
    		// current track.
    		case 16:
    			if( (audioService != null) && (playlist != null) ) {	
    				if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
    					audioService.startIndex = 0;
					   	audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
    				}
    			}
    			return true;
    		case 17:
    			if( (audioService != null) && (playlist != null) ) {	
    				if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
    					audioService.startIndex = 0;
					   	audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
    				}
    			}
    			return true;
    		// Rewind: for the current track the service seeks to 0 and the stored progress is
    		// reset; for another row only the stored progress is reset, which needs the cache
    		// service. The list is redrawn only when something changed.
    		case 18:
    			if( (audioService != null) && (playlist != null) ) {
    				boolean changed = false;
    				if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
    					audioService.startIndex = 0;
					   	audioService.setAutoStart(false);
					   	audioService.seekTo(0);
					   	if( audioCacheService != null ) {
					   		audioCacheService.setItemProgress(playlist.getUri(index), 0);
					   	}
					   	changed = true;
					}
    				else if( audioCacheService != null ) {
			   			audioCacheService.setItemProgress(playlist.getUri(index), 0);
			   			changed = true;
					}
    				if( changed ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			default:
		        return super.onContextItemSelected(aItem);
	        }
    	}

        return super.onContextItemSelected(aItem);
    }
    
    /**
     * Builds the controls, restores dialog and menu state, obtains the playlist in one of three
     * ways and applies theme colors; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio315402_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if( stub != null ) { 
		    stub.setLayoutResource(R.layout.music_controls);
		    // NO_ID keeps whatever id the inflated layout declares instead of replacing it.
		    stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate();
		    if( inflated == null ) {
		    	stub.setVisibility(View.GONE);
		    }
		}
		if( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
	    ImageButton button = (ImageButton)findViewById(R.id.prev);
		if( button != null ) { 
			button.setOnClickListener(this);
		}
	    button = (ImageButton)findViewById(R.id.next);
		if( button != null ) { 
			button.setOnClickListener(this);
		}
	    button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if( button != null ) { 
			button.setOnClickListener(this);
		}
	    button = (ImageButton)findViewById(R.id.indicator_repeat);
		if( button != null ) { 
			button.setOnClickListener(this);
		}
		
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout of itself when only its contents change.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	 
		if( appNameResId == -1 ) {
			appNameResId = AppConfig.getAppNameResId(this);
		}
		
		boolean trackInfoRefresh = false;
		
		if( savedInstanceState != null ) {
			// The keys read here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means an info fetch was running; it lets the saved-playlist load
			// below accept any age.
			if( pendingItem != null ) {
				trackInfoRefresh = true;	
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
    		if( statusText != null ) {
    			setTrackTitle(statusText);
    		}
    		
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
	    Intent intent = getIntent();
    	// Autoplay is read only on a fresh start, so a rotation does not start the track again.
    	if( intent != null && savedInstanceState == null ) {
	    	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	intent.getBooleanExtra("fromNotification", false);
    	}
	    	
    	refreshPending = false;
	
        // There are three paths. An expandable playlist is loaded from its saved file by the
        // manager. A fixed playlist is built from resources right here. When the manager is still
        // loading or expanding it, only the menu state is set up.
        if( !Audio315402_PlaylistManager.isLoading(this) ) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio315402_track_types, R.array.Audio315402_track_files);
    	    if( playlistExpandable ) { 
    	    	needRefresh = true;
    	    	
    			// Load the saved playlist: any age while track info is being 
    			// restored, otherwise at most a day old.
    			long baseTrackTime = (showingTrackInfo || trackInfoRefresh)
    					? 0
    					: (24 * 60 * 60 * 1000);
    			
    	    	// 24 * 60 * 60 * 1000 gives 86,400,000 ms. The answer arrives as PLAYLIST_LOADED,
    	    	// or as PLAYLIST_NOT_LOADED, which starts an expansion.
    	    	Intent i = new Intent("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.LOAD", null, this, Audio315402_PlaylistManager.class);
    			i.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio315402_playlist.json");
    			i.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", baseTrackTime); 
    			startService(i);	
    		}
    		else {
    			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    			builder.path = "Audio315402/playlist_795908_547916_315402";
    			builder = builder.fromResources(
    					this,
    					R.array.Audio315402_track_files,
    					R.array.Audio315402_track_titles,
    					R.array.Audio315402_track_descriptions,
    					R.array.Audio315402_track_types);
    			builder.source = Playlist.PlaylistSource.AUTOMATIC;
    			builder.shuffleMode = getShuffleMode();
    			builder.repeatMode = getRepeatMode();
    			builder.playlistId = getClass().getName();
    			// A fixed playlist is complete at once, so the list is filled without waiting for
    			// the manager.
    			playlist = builder.build();
  	    	
    			refreshPlaylistView();
    		}
    	}
        else {
        	// On recreation these flags come from the bundle; on a fresh start they are recomputed
        	// so an expandable playlist offers the refresh item.
        	if( savedInstanceState == null ) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio315402_track_types, R.array.Audio315402_track_files);
            	needRefresh = playlistExpandable;
        	}
        	
        	if( Audio315402_PlaylistManager.isExpanding(this) ) {
                // Resumes the spinner for an expansion still running from before.
                startRefreshSpinner();	
            }
        }
    	
		// Volume controls cause sound change only, they are not used for 
	 	// other purposes such as notification volume change.
	 	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
	    
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if( display != null ) {
	    	displayRotation = display.getRotation(); 
	    }
	    
	    // Apply the toolbar theme colors to the controls.
	    applyThemeColors(-1);
	} 
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	protected void onPause() {
		super.onPause();
		
		// List position and playback state are saved on every pause, so refreshPlaylistView can
		// scroll back after a restart.
		savePlaybackState();
		
		configChanging = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if( playlistExpandable ) {
			AdManager.resumeAds();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the info fetch and the blink timer so neither touches the views of a destroyed
		// activity.
		if( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTask.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
        playerType = PodcastPreferences.getPlayerType(this);
	    
        // Binds with a START intent; the connection callback then syncs playlist and controls.
        if( !serviceBound && !serviceBindRequested ) {
        	serviceBindRequested = true;
	    	Intent intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, AudioService.class);
		   	intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are created and registered only when absent, matching onStop, which
        // unregisters and nulls them.
        if( audioServiceReceiver == null ) {
        	IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
    		filter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
    		filter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
    		filter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if( audioServiceReceiver != null ) {
    			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
        }
        
        if( setRingtoneReceiver == null ) {
        	IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if( setRingtoneReceiver != null ) {
    			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    		}
        }

        if( playlistManagerReceiver == null ) {
        	IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.norbefen.djdangdut.Audio315402.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if( playlistManagerReceiver != null ) {
    			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    		}
        }
        
		// When no service is known yet, this shows the idle state until onServiceConnected
		// refreshes again.
		refreshPlayerControls();
    }
	
	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the 
	 * audio service.
	 *    
	 * NOTE: NOT TO BE CONFUSED WITH refreshPlaylistView() that 
	 * actually reloads the contents of the playlist!
	 */
	private void refreshPlayerControls() 
	{
    	// Looked up on every call, since onStop clears the cached seek bar.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if( seekBar != null ) {
			if( audioService != null && isPlayingThisPlaylist() ) {
	    		seekBar.setEnabled(true);
	    		// The duration becomes the seek bar maximum, so positions from the service map
	    		// directly onto progress.
	    		if( audioService.hasTrack() ) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when none has been set or it shows no_track, so
					// an error or blank title set by the receiver stays.
					if( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int p = audioService.getPosition();
		    		// -1 means the service has no position yet; progress and time then go to zero.
		    		if( p != -1 ) {
		    			seekBar.setProgress(p);
						setCurrentTimeText(TimeFormatter.format(p));
		    		}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
		    		
					int d = audioService.getDuration();
		    		if( d != -1 ) {
		    			setTotalTimeText(TimeFormatter.format(d));
		    		}
					else {
						setTotalTimeText("0:00");
					}
					
	 	    		// While playing, progressUpdater runs a second later and keeps reposting
	 	    		// itself until playback stops.
	 	    		if( audioService.isPlaying() ) {
	 	    			seekBar.postDelayed(progressUpdater, 1000);
	 	    		}
	    		}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
					@Override
	                public void onStopTrackingTouch(SeekBar seekBar) {}
	
					@Override
	                public void onStartTrackingTouch(SeekBar seekBar) {}
	
					@Override
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		               // Only user drags seek, and only on this playlist; the time text follows
		               // the thumb either way.
		               if( fromUser && (audioService != null) ) {
		            	   if( isPlayingThisPlaylist() ) {
		            		   audioService.seekTo(progress);
		            	   }
		            	   setCurrentTimeText(TimeFormatter.format(progress));
		            	}
		            }
	            });
	            
	    	  	updatePlayPauseButtons(audioService.isPlaying()); 
	    	}
	    	else {
	    		// Without a service on this playlist the bar is disabled and the controls show an
	    		// idle player titled no_track.
	    		seekBar.setEnabled(false);
	    		seekBar.setProgress(0);
	    		updatePlayPauseButtons(false);
	    		
	    		setCurrentTimeText("0:00");
	    		setTotalTimeText("0:00");
	    		setTrackTitle(getString(R.string.no_track));
	    		
	    		stopBlinking();
	    		
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();  // for state changes
				}
	    	}
		}
	}
	
	/**
	 * Polls the service position once a second while it plays; reposting stops once isPlaying is
	 * false or the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() 
		{				
			if( (audioService != null) && (seekBar != null) ) {
	    		int p = audioService.getPosition();
	    		if( p != -1 ) {
					seekBar.setProgress(p);
					setCurrentTimeText(TimeFormatter.format(p));
	    		}
				else {
					// A -1 position goes to setProgress, which clamps it to the bar's minimum, and
					// the time reads 0:00.
					seekBar.setProgress(p);
					setCurrentTimeText("0:00");
				}
				
 	    		if( audioService.isPlaying() ) {
 	    			seekBar.postDelayed(progressUpdater, 1000);
	 	    	}
	    	}
		}
	};
	
	/**
	 * Hands the current playlist to the manager through its static setter before starting the SAVE
	 * intent, which names Audio315402_playlist.json.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.norbefen.djdangdut.Audio315402.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio315402_PlaylistManager.class);
		i.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio315402_playlist.json");
		Audio315402_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	
	/** Syncs cache states with the playlist items. */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
	
		/**
		 * Must be set before execute; the background work reads the playlist, service and cache
		 * service through it.
		 */
		Audio315402 activity;
		
        @Override
        protected final Object doInBackground( Object params[] ) {
        	// Walks the playlist on a worker thread and corrects each item's cache entry: a
        	// downloaded file is kept only when caching is enabled and the file exists, queued
        	// items are downloaded when auto-download is on, stale playing states become STOPPED,
        	// and the current track gets its live state. isCancelled is checked before each item.
        	boolean changed = false;
        	if( (activity.playlist != null) && (activity.audioCacheService != null) ) {
        		boolean keepAllDownloads = CachePreferences.isCacheEnabled();
        		boolean isAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
        		
        		if( activity.audioService != null ) {
	        		boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	        		// With another playlist playing, currentItem is AudioItem.empty(); isCurrent
	        		// is only acted on together with playingThis.
	        		AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
	        		
	        		int count = activity.playlist.size();
	        		for( int i = 0; i < count; ++i ) {
	        			if( isCancelled() ) {
	        				break;
	        			}
	        			
	        			AudioItem item = activity.playlist.getItem(i);
	        			
	        			if( item == null ) {
	        				continue;
	        			}
	        			
	        			String uri = item.uri;
	        			
	        			boolean isCurrent = item.isSameTrack(currentItem);
	        			
	        			if( activity.audioCacheService.isDownloaded(uri) ) {
	        				CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	        				
	        				// A flagged cached entry loses its flag when caching is off or its
	        				// file is gone; e.g. with caching enabled but the file deleted, keep
	        				// is false and the flag is cleared.
	        				if( cacheItem.cached ) {
	        					boolean keep = keepAllDownloads;
	        					// if downloaded, ensure file does in fact exist
	        					if( keep ) {
	        						keep = (activity.audioCacheService != null) 
	        								&& (cacheItem.fileName != null)
	        								&& cacheItem.fileName.length() > 0
	        								&& new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
	        					}
	        					if( keep == false ) {
	        						activity.audioCacheService.setItemFlag(uri, false);
		        					changed = true;
		        				}
	        				}
	        				else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
	        					boolean keep = keepAllDownloads;
	        					// if downloaded, ensure file does in fact exist
	        					if( keep ) {
	        						keep = (activity.audioCacheService != null) 
	        								&& (cacheItem.fileName != null)
	        								&& cacheItem.fileName.length() > 0
	        								&& new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
	        					}
		        				if( keep ) {
		        					activity.audioCacheService.setItemFlag(uri, true);
		        				}
		        				else {
		        					activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
		        				}
		        				changed = true;
	        				}
	        				
	        				// cacheState comes from the entry fetched before the updates above.
	        				// Queued items are downloaded only with auto-download on, and only
	        				// when downloadable and not a live stream.
	        				CacheItem.CacheState cacheState = cacheItem.state;
	        				
	        				// if auto-download, let's request download of queued items
	        				if( isAutoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED) ) {
	        					if( item.isDownloadable() ) {
	        						if( !item.type.isLiveStream() ) {
					    				activity.audioCacheService.downloadFile(item.uri);
					    			}
	        					}	
	        				}
	        				// Items left playing or streaming that are not the current track are marked stopped.
	        				else if( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) {
	        					if( !playingThis || !isCurrent ) {
	        						activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
		        					changed = true;
	        					}
	        				}
	        			}
	
	        			// The current track of a playing or paused service gets STREAMING, PLAYING
	        			// or PAUSED, after whatever the steps above set.
	        			if( playingThis && isCurrent ) {
	        				if( activity.audioService.isPlaying() ) {
	        					if( activity.audioService.isStreaming() ) {
	        						activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
	        					}
	        					else {
	        						activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
	        					}
	        					changed = true;
	    					}
	            			else if( activity.audioService.isPaused() ) {
	            				activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
	            				changed = true;
	    					}
	        			}
	        		}
        		}
        		else {
	        		// Without a service the same file checks run but playback states are left
	        		// alone; continue skips rows that need no change, so only real updates set
	        		// changed.
	        		int count = activity.playlist.size();
	        		for( int i = 0; i < count; ++i ) {
	        			if( isCancelled() ) {
	        				break;
	        			}
	        			
	        			AudioItem item = activity.playlist.getItem(i);
	        			
	        			if( item == null ) {
	        				continue;
	        			}
	        			
	        			String uri = item.uri;
	        			
	        			if( activity.audioCacheService.isDownloaded(uri) ) {
	        				CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	        				
	        				boolean keep = keepAllDownloads;
	        				// if downloaded, ensure file does in fact exist
	        				if( keep ) {
	        					keep = (activity.audioCacheService != null) 
	        							&& (cacheItem.fileName != null)
	        							&& cacheItem.fileName.length() > 0
	        							&& new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
	        				}
	        				
	        				if( cacheItem.cached ) {
	        					if( keep ) {
	        						continue;
	        					}
	        					activity.audioCacheService.setItemFlag(uri, false);
	        				}
	        				else {
	        					if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
	        						continue;
	        					}
		        				if( keep ) {
		        					activity.audioCacheService.setItemFlag(uri, true);
		        				}
		        				else {
		        					activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
		        				}
	        				}
	        				changed = true;
	        			}
	        		}
        		}
        	}

        	// Autoboxed to Boolean, which onPostExecute tests.
        	return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute( Object result ) {
        	// Redraws the list only for a run that was not cancelled, changed something and still
        	// has a list.
        	if (!isCancelled() && (result instanceof Boolean) && (Boolean)result && (activity.recyclerView != null)) {
        		// Notify of whatever change took place.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
        	}
        }
	}
	
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		// Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
		// info fetch for pendingItem, whose result later replaces it with dialog 2.
		super.onPrepareDialog(id, dialog);
		
		switch( id ) {
		case 2:
			// trackInfoView exists only after onCreateDialog has built dialog 2.
			if( showingTrackInfo && trackInfoView != null ) {
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);	
				if( view != null ) {
					view.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				// Each optional section below follows one rule: heading, divider and text are
				// visible when the field is non-empty and all three are gone otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);	
				if( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( view != null ) {
						view.setText(trackInfoArtist);			
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( view != null ) {
						view.setVisibility(View.GONE);			
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);	
				if( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( view != null ) {
						view.setText(trackInfoAlbum);			
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( view != null ) {
						view.setVisibility(View.GONE);			
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);	
				if( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( view != null ) {
						view.setText(trackInfoYear);			
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( view != null ) {
						view.setVisibility(View.GONE);			
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);	
				if( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( view != null ) {
						view.setText(trackInfoShoutcast);			
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( view != null ) {
						view.setVisibility(View.GONE);			
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);	
				if( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( view != null ) {
						view.setText(trackInfoDescription);			
						view.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);	
						if( scrollView != null ) {
							// Scrolling is posted so it runs after the new text is laid out;
							// trackInfoScrollY is 0 for a fresh dialog and the saved offset after
							// a rotation.
							scrollView.post(new Runnable() {
								@Override
						         public void run() {
						        	 scrollView.scrollTo(0, trackInfoScrollY);  
						         }
						     });	  	
						}
					}
				}
				else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( view != null ) {
						view.setVisibility(View.GONE);			
					}
				}
			}
			break;
		case 3:
			final AudioItem item = pendingItem;
			if( item != null ) {
				// Live streams get shoutcast server info through MetadataFetchTask; other items
				// get tag info from an asset or stream task.
				if( item.type.isLiveStream() ) {
					// Live streams show shoutcast info.
					if( isNewHtml(item.uri) ) {	
						pendingItem = item;
						MetadataFetchTask.Listener shoutcastResult = new MetadataFetchTask.Listener() {
							@Override
				            public void onResult( ShoutcastInfo info ) {
				            	showTrackInfo(item, info);
				            }

							@Override
				            public void onError( String url, int code ) {
				            	// Codes -1 and -3 keep the uri, so its status is not asked for again.
				            	if( (code == -1) || (code == -3) ) {
				            		lastBadHtml = url;
				            	}
				            }
				        };
				        
				        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastResult);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					}
					else {
						// A uri that failed before goes straight to the info dialog with empty
						// shoutcast info.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					break;
				}
				
				pendingItem = item;
				TrackInfoListener infoResult = new TrackInfoListener() {
					@Override
		            public void onTrackInfo( TrackInfo info ) {
						final String title = info.title, album = info.album, artist = info.artist, year = info.year;
						trackInfoTask = null;
						pendingItem = null;
						if( handler != null ) {
							handler.post(new Runnable() {
								@Override
				                public void run() 
				                {
				                	removeDialog(3);
				                	// An empty or missing tag title falls back to the item's
				                	// title, and the shoutcast text is cleared so its section
				                	// hides.
				                	trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
				                	trackInfoAlbum = album;
				                	trackInfoArtist = artist;
				                	trackInfoYear = year;
			                		trackInfoShoutcast = "";
				                	trackInfoDescription = item.description;
				                	trackInfoScrollY = 0;
				                	showingTrackInfo = true;
							        showDialog(2);
					            }
							});
						}
		            }
		        };
		        
		        if( item.isAsset() ) {
		        	AssetInfoTask assetTask = new AssetInfoTask(infoResult);
			        trackInfoTask = assetTask;
			        try {
			            // Asset tracks live in the playlist's assets folder.
			            String uri = item.uri;
			        	// Example: folder songs and uri a.mp3 open songs/a.mp3; a null or empty
			        	// folder leaves a.mp3 as is.
			        	String folder = playlist != null ? playlist.folder : null;
			        	if( (folder != null) && !"".equals(folder) ) {
			        		uri = folder + "/" + uri;
			        	}
						AssetFileDescriptor fd = getAssets().openFd(uri);
						assetTask.execute(fd);
					} 
			        catch( IOException e ) {
						e.printStackTrace();
						
						// A file that cannot be opened still yields the info dialog, filled from
						// the item alone.
						trackInfoTask = null;
						pendingItem = null;

						if( handler != null ) {
							handler.post(new Runnable() {
								@Override
				                public void run() {
				                	removeDialog(3);
				                	fillTrackInfo(item, null);
				                	trackInfoScrollY = 0;
				                	showingTrackInfo = true;
						            showDialog(2);
						        }
					        });	
						}
					}
		        }
		        else {
		        	StreamInfoTask streamTask = new StreamInfoTask(infoResult);
		        	trackInfoTask = streamTask;
		        	streamTask.execute(item.uri);
		        }
			}
			else {
				// With no pending item, the progress dialog is removed on the handler's thread.
				if( handler != null ) {
					handler.post(new Runnable() {
						@Override
		                public void run() {
		                	removeDialog(3);
				        }
			        });		
				}
			}
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog( int id ) 
	{
		switch( id ) {
		case 2:
			// The inflated view is kept for onPrepareDialog and onSaveInstanceState; OK and cancel
			// both mark the info as no longer showing.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			return new AlertDialog.Builder( this )
	            .setView(trackInfoView)
            	.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
            		@Override
                   public void onClick( DialogInterface dialog, int id ) {
                	   showingTrackInfo = false;
                   }
               })
            	.setOnCancelListener(new DialogInterface.OnCancelListener() {
            		@Override
            		public void onCancel( DialogInterface dialog )
            		{
            			showingTrackInfo = false;
            		}
	            })
               .create();
		case 3:
	        // When a fetch is running, cancelling this dialog cancels it, clears pendingItem and
	        // removes the dialog, so the next showDialog(3) builds it anew.
	        ProgressDialog dialog = new ProgressDialog(this);
    	    dialog.setMessage(getString(R.string.getting_track_info));
    	    dialog.setIndeterminate(true);

    	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel( DialogInterface dialog )
                 {
                     if( trackInfoTask != null )
                     {
                         trackInfoTask.cancel(true);
                         trackInfoTask = null;
                         pendingItem = null;
                         removeDialog(3);
                     }
                 }
             });
    	    
    	    return dialog;
		}
		return super.onCreateDialog(id);
	} 
	
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	@Override
	protected void onActivityResult( final int requestCode, int resultCode, Intent data ) {
		// Code 50 comes back from the write settings screen; if the grant now exists, the stored
		// sound request continues to the storage permission step, otherwise it is dropped.
		if( requestCode == 50 ) {
			if( canWriteSettings() ) {
				if( permissionRequestType != -1 ) {
					if( permissionTrackIndex != -1 ) {
						requestSetSound(permissionRequestType, permissionTrackIndex);
					}
				}
			}
			else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;	
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// Request codes are the sound ids 1 to 3 and the track comes from permissionTrackIndex; a
		// denial sets nothing. The pending fields are cleared after every result, including codes
		// passed to the base class.
		switch( requestCode ) {
		case 1:
			if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
    	// Returns true for items handled here; items left unhandled, including the shuffle items,
    	// which set no handled flag, also go to the base class, whose result then decides.
    	boolean handled = false;
    	
        switch (item.getItemId()) {
        case R.id.refresh: 
        	// Saves the list position before the expansion rebuilds the playlist.
        	savePlaybackState();
    		loadPlaylistFromManager();
        	
    		getAnalyticsEventName();
    		getActivityTitleForAnalytics();
    		handled = true;
    		break;
        case R.id.goto_current_track: 
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;
    	case R.id.stop: 
			if( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
    		break;
    	case R.id.share: 
	    	String description = "";
			// With a track in the service, the text is its now playing text plus the uri when
			// shareable; otherwise the playlist's current item is described. Example: now playing
			// Song and a shareable uri U give listening_to(Song), a space and U.
			if( (audioService != null) && audioService.hasTrack() ) {
				String title = audioService.getNowPlayingText();
				if( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)) ) {
					description = getString(R.string.listening_to, title);
				}
		    	AudioItem item2 = audioService.getCurrentItem();
		    	if( (item2 != null) && item2.isShareable() ) {
		    		if( description.length() > 0 ) {
		    			description += " ";
		    		}
		    		description = description + item2.uri;
		    	}
			}
    		else if( playlist != null ) {
    			if( playlist.getCurrentIndex() != -1 ) {
			    	description = describeItem(playlist.getCurrentItem());
	    		}
    		}
    		// Falls back to listening_to with the app name when nothing else produced text.
    		if( description.length() == 0 ) {
    			description = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
    		}
    		
    		Intent intent = new Intent(Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		intent.putExtra(Intent.EXTRA_TEXT, description);
    		
    	    startActivity(intent);
    	    handled = true;
    	    break;
    	case R.id.repeat_mode_off:
    		// Repeat items need a playlist; without one they are passed to the base class.
    		if( playlist != null ) {
    			setRepeatMode(RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if( playlist != null ) {
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if( playlist != null ) {
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			handled = true;
    		}
    		break;
    	case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
    		break;
    	}
        
        if( !handled ) {
        	if( !super.onOptionsItemSelected(item) ) {
        		return false;
        	}
        }
        
        return true;
    }
   
	/** Called by the Android system to set up the options menu (UI). */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    // The share action is pinned to the toolbar with its icon, or removed when
	    // shareActionVisible is false.
	    if( shareActionVisible ) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if( shareItem != null ) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            
	            if( shareItem != null ) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }    
	    	}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    // The refresh item stays only for playlists that can be refreshed; keeping it in
	    // refreshMenuItem lets the spinner methods expand and collapse it, and a spinner requested
	    // earlier starts now.
	    if( needRefresh ) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if( progressPending ) {
	    		startRefreshSpinner();
	    	}
	    }
	    else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/** Marks the current shuffle and repeat modes as checked. */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) 
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if( shuffleMode != null ) {			
			SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
			if( shuffleModeSubMenu != null ) {
				// Checks the submenu entry for the stored mode; SEQUENTIAL maps to off, any other
				// shuffle mode to on.
				MenuItem item = shuffleModeSubMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if( item != null ) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if( repeatMode != null ) {			
			SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
			if( repeatModeSubMenu != null ) {
				int modeId = R.id.repeat_mode_off;
				// OFF, and any mode not listed, maps to repeat off.
				switch( getRepeatMode() ) {	
    	    	case ONE_TRACK:
    	    		modeId = R.id.repeat_mode_single;
        			break;
				case ALL_TRACKS:
    	    		modeId = R.id.repeat_mode_all;
        			break;
    	    	default:
    	    		break;
    	    	}
				
				MenuItem item = repeatModeSubMenu.findItem(modeId);
				if( item != null ) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onClick( View v ) 
	{
		if( v != null ) {
			switch( v.getId() ) {
			case R.id.play: 
				// Play resends the playlist to the service and plays its current index, or index 0
				// without a playlist; unlike prev and next it does not require the service to be
				// on this playlist.
				if( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
	    		
					// Start playing the current track.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause: 
				if( audioService != null ) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
	    		}
				break;
			case R.id.stop:
				if( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// With the service on this playlist, previous and next go to the service;
				// otherwise only the playlist's current index moves and the list is redrawn,
				// without playback.
				if( isPlayingThisPlaylist() ) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	    		}
				else {
					if( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if( isPlayingThisPlaylist() ) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	    		}
				else {
					if( playlist != null ) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle: 
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
				// state in a toast.
				if( getShuffleMode() == ShuffleMode.SEQUENTIAL ) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat: 
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch( repeatMode ) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady( int vibrantColor, int textColor ) {
		// A vibrant color of -1 leaves the controls' background unchanged; the text color goes to
		// applyThemeColors, where -1 means the toolbar theme's text color.
		if( vibrantColor != -1 ) {
			toolbarColor = vibrantColor;

			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if( view != null ) {
    			view.setBackgroundColor(toolbarColor);
    		}
		}

		applyThemeColors(textColor);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if( playlistExpandable ) {
			if( !Audio315402_PlaylistManager.isSaving(this) ) {
				savePlaylist();
			}
		}
		
		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
	    // Unbinds when a bind was requested even if it never connected, then resets both flags so
	    // the next onStart binds again.
	    if( serviceBound || serviceBindRequested ) {
    		unbindService(audioServiceConnection);
    		serviceBound = false;
    		serviceBindRequested = false;
    	}
	    
	    if( audioServiceReceiver != null ) {
    		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
	    
	    if( setRingtoneReceiver != null ) {
    		localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
	    
	    if( playlistManagerReceiver != null ) {
    		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
	    
	    // Cached views are dropped and looked up again after a restart; the spinner is stopped and
	    // its pending flag cleared.
	    trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Keys mirror those read in onCreate; pendingItem is saved only while a fetch runs, and
    	// the scroll offset only while the info dialog shows.
    	if( pendingItem != null ) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if( showingTrackInfo ) {
    		if( trackInfoView != null ) {
    			View scrollView = trackInfoView.findViewById(R.id.scrollview);
    			if( scrollView != null ) {
		    		trackInfoScrollY = scrollView.getScrollY();
		    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    			}
	    	}
    	}
    	
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
}
