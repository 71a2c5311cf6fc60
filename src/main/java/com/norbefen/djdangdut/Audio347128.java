/*
 * Runs the track-list screen of an audio player. It binds to AudioService in onStart and unbinds
 * in onStop, drives playback by sending action intents to that service, and listens for the
 * service's local broadcasts to keep the seek bar, times, title and play/pause buttons in step.
 * The playlist either comes from Audio347128_PlaylistManager, which loads, expands and saves it in
 * the background and reports back through PlaylistManagerReceiver, or is built here from resource
 * arrays when it cannot be expanded. Shuffle and repeat modes live in shared preferences and are
 * mirrored into both the activity's playlist and the service's copy. A per-track context menu
 * fetches track info through a progress dialog and a background task, shares the track, or sets it
 * as a ringtone, notification or alarm sound after the write-settings and storage permission
 * steps.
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
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * Activity with a list of tracks. Binds to and controls the AudioService, shows, expands and
 * saves the list of tracks, and sets tracks as ringtone, notification or alarm sound.
 */
public class Audio347128 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.ContextMenuListener {

	// ================================================================================================
	// CONSTANTS
	// ================================================================================================

	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds the dialog for each id,
	 * onPrepareDialog fills or starts it each time it is shown, and any other id goes to the base
	 * class.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Context menu groups
	private static final int RINGTONE_CONTEXT_MENU_ID = 1;
	/**
	 * Group ids for the track context menu. Every item added in onCreateTrackContextMenu uses the
	 * track position as its item id, so onContextItemSelected reads the group to choose the action
	 * and the item id to choose the track. Groups 11 to 19 are handled there by their bare
	 * numbers.
	 */
	private static final int NOTIFICATION_CONTEXT_MENU_ID = 2;
	private static final int ALARM_CONTEXT_MENU_ID = 3;
	private static final int SHARE_CONTEXT_MENU_ID = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_ID = 6;

	// Permission request codes
	private static final int PERMISSION_REQUEST_CODE_NONE = -1;
	/**
	 * Request codes for the storage permission. They take the same values 1 to 3 as the context
	 * menu groups above, but they are compared only with each other, in setSoundWithPermission and
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM = 3;

	// Request code for the write settings screen
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * The five menu-enable flags below take their starting value from this one. Because it is
	 * true, every context menu action and the share action start out offered.
	 */
	private static boolean enabled = true;
	/**
	 * Shared by all instances of this activity; isParentReachable passes it this activity and the
	 * tag "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// ================================================================================================
	// ACTIVITY FIELDS
	// ================================================================================================

	// The current station index; -1 = none
	int stationIndex = -1;

	// Activity saves state
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist refresh starts track 0. onCreate sets it
	 * to false, and onServiceConnected and refreshPlaylistView clear it once they have acted on
	 * it.
	 */
	private boolean autoStartPending;
	/**
	 * Whether the toolbar keeps its refresh item. onCreate derives it from playlistExpandable, and
	 * the value is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when refresh progress was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu checks it and shows the progress once it has found the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed. showRefreshProgress and hideRefreshProgress only touch the action view while it is
	 * set.
	 */
	private MenuItem refreshMenuItem;
	private PlayerType playerType = PlayerType.STREAM;

	// Track info showing and restoring fields
	boolean showingTrackInfo;
	/**
	 * Text shown by the track info dialog. fillTrackInfo writes these fields and onPrepareDialog
	 * reads them. They are also saved and restored with the instance state, so a recreated dialog
	 * shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's description. onSaveInstanceState reads it from the
	 * scroll view and a posted scrollTo in onPrepareDialog applies it again. showTrackInfo resets
	 * it to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;

	/**
	 * Track whose info is being fetched. It is set by the context menu and cleared by
	 * showTrackInfo, by a cancel or by onDestroy. It is saved as a Parcelable, so a recreated
	 * activity starts the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so that cancelling the progress dialog and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Last stream uri that the metadata task's error callback recorded; isNewHtml compares against
	 * it to avoid asking for the same uri again. It is volatile so a write made on any thread is
	 * seen by the UI thread.
	 */
	volatile String lastBadHtml;

	// Use this to track permissions requests; PERMISSION_REQUEST_CODE_NONE = no request
	private int permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
	/**
	 * Holds the track position chosen in the context menu, not a RingtoneManager type, while a
	 * permission step is pending; -1 means no pending request. onActivityResult and
	 * onRequestPermissionsResult pass it on as the list index.
	 */
	private int ringtoneType = -1;

	/**
	 * Starting colors for the controls. applyToolbarTheme replaces both of them, first from
	 * onCreate and later from onToolbarSwatchReady.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Background color of the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int controlsColor;

	// UI events/commands
	private boolean audioServiceConnected = false;
	/**
	 * audioServiceConnected mirrors the connection callbacks. serviceBindRequested records a
	 * bindService call, made in onStart or playTrackAt, that onStop must undo with unbindService.
	 */
	private boolean serviceBindRequested = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Player views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	// The status text returned from the audio service
	private String statusText;

	/**
	 * Created on first use by showToast and then reused, so every message goes through one Toast
	 * instance.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity and used to post dialog changes so they run after the current
	 * callback has returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null until onServiceConnected sets it, and set back to null in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * The activity's playlist. After onServiceConnected it may be the very object the service
	 * holds, or it may be a separate object. For that reason isSamePlaylist, not reference
	 * equality, decides whether the service's controls apply to this screen.
	 */
	private Playlist playlist;

	/**
	 * Each receiver is registered in onStart only while its field is null, then unregistered and
	 * set back to null in onStop. This keeps each receiver registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	// Whether the blinking time view is currently hidden
	private boolean timeHidden = false;

	private int lastRotation = -1;
	/**
	 * Track to play automatically, taken from the launching intent's "AutoPlayTrack" extra; -1
	 * means none. Whichever of onServiceConnected and refreshPlaylistView first runs with both a
	 * playlist and a bound service uses it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	// This is the optional service that caches tracks in the background
	private AudioCacheService cacheService;
	/**
	 * Set by cacheConnection. While cacheService is null, the context menu's download and delete
	 * actions start AudioCacheService with intents instead.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheListener;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags are checked twice: when the context menu is built and again when one of its
	 * items is chosen.
	 */
	private boolean ringtoneMenuEnabled = enabled;
	private boolean notificationMenuEnabled = enabled;
	private boolean alarmMenuEnabled = enabled;
	private boolean shareMenuEnabled = enabled;
	private boolean showShareAction = enabled;


	// ================================================================================================
	// SERVICE CONNECTORS AND TIMERS
	// ================================================================================================

	// This service connection is for the AudioService
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs each time a bind completes, including binds started by playTrackAt. It refreshes
		// the controls and then reconciles the playlists. If the service already holds the same
		// playlist, the activity adopts the service's object; if the service's playlist is empty,
		// it receives ours; a different non-empty service playlist is left alone. Finally, a
		// pending auto-play request is carried out.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// Cast the IBinder and get our AudioService
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceConnected = true;

			// Update the player UI
			updatePlayerUi();

			// Restart the blinking time display if we're paused
			if (audioService != null && isCurrentPlaylistPlaying() == true
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// Ensure the audio service has all of the playlist info
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already has this playlist; use its copy
					if (playlist.isSamePlaylist(servicePlaylist) == true) {
						// From here on, playlist and the service's playlist are one object, so a
						// current-index change made through either one is seen by both.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						// Make sure the recycler adapter gets the playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no items; copy our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// Start playing the requested track
				if (autoPlayTrackIndex >= 0) {
					// The index from the launching intent takes priority. autoStartPending is
					// cleared as well, so track 0 is not started on top of it.
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoStartPending = false;
				}
				else if (autoStartPending == true) {
					playTrackAt(0);
					autoStartPending = false;
				}
			}

			// Update the shuffle/repeat icons from the preferences
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps its reference until onDestroy.
			audioServiceConnected = false;
		}
	};

	// This connection is for the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache code in the context menu and in CacheSyncTask uses cacheService only after
		// this callback has set it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			// Cast the IBinder and get the service
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoad("Audio347128_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its reference after a disconnect; only the bound flag and the
			// listener are cleared.
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Toggles the current time view on and off while paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips the current-time view between visible and invisible and records the
		// result in timeHidden. stopTimeBlink then forces the view back to visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself 1000 ms later only while isPlaying is true, so the loop ends by itself
		// once playback pauses or stops. A position of -1 is shown as "0:00".
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio347128.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};


	// ================================================================================================
	// INTERFACE IMPLEMENTATIONS
	// ================================================================================================

	// Handles the play/pause/stop/prev/next and shuffle/repeat buttons
	@Override
	public void onClick(View view) {
		// Play, pause and stop do nothing without a bound service. Prev and next then only move
		// the local selection, because isCurrentPlaylistPlaying is false while audioService is
		// null.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Tell the audio service to start playing the currently selected track
				if (audioService != null) {

					// Play always hands the activity's playlist to the service before the intent
					// is sent. The index read from that playlist below therefore refers to the
					// list the service will play, with 0 used when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							Audio347128.this,
							audioService.getClass());
					playIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Tell the audio service to pause the track
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							Audio347128.this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				// Tell the audio service to stop
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							Audio347128.this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// isCurrentPlaylistPlaying returns false whenever audioService is null, so the
				// else branch below always has a bound service to build its intent from.
				if (isCurrentPlaylistPlaying() == false) {
					// Move the selection in our own playlist
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else {
					// The audio service's playlist is the current one; move to the previous playlist item
					Intent previousIntent = new Intent(audioService.getPreviousAction(),
							null,
							Audio347128.this,
							audioService.getClass());
					startService(previousIntent);
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying() == false) {
					// Move the selection in our own playlist
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else {
					// The audio service's playlist is the current one; move to the next playlist item
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null,
							Audio347128.this,
							audioService.getClass());
					startService(nextIntent);
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggle shuffling and display the matching message
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// Any mode other than SEQUENTIAL counts as shuffle being on, so pressing the
				// button turns it off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Switch to the next repeat mode and display the matching message
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// Each press moves the mode one step through OFF, ONE_TRACK, ALL_TRACKS and back
				// to OFF. Each step saves the mode and shows a toast.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	// Called when an item in the context menu is selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track position passed to menu.add in onCreateTrackContextMenu. An id
		// of -1 goes to the base class unchanged.
		int position = item.getItemId();
		if (position != -1) {

			int groupId = item.getGroupId();
			switch (groupId) {

				case TRACK_INFO_CONTEXT_MENU_ID: {
					if (playlist != null) {
						AudioItem trackToInfo = playlist.getItem(position);
						if (trackToInfo != null) {
							trackToInfo.type.isLiveStream();
							// onPrepareDialog starts the fetch for pendingTrackItem when the
							// progress dialog is shown, so the item must be set before showDialog
							// is called.
							pendingTrackItem = trackToInfo;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				}

				case RINGTONE_CONTEXT_MENU_ID: {
					if (ringtoneMenuEnabled == true) {
						// Permission to write system settings is checked first. Without it, the
						// user is sent to the system screen and onActivityResult resumes the
						// request. Both paths end in setSoundWithPermission, which also needs the
						// storage permission before SetRingtoneService is started.
						if (canWriteSettings() == true) {
							setSoundWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, position);
						} else {
							requestWriteSettingsThenSet(PERMISSION_REQUEST_CODE_RINGTONE, position);
						}
						return true;
					}
					break;
				}

				case NOTIFICATION_CONTEXT_MENU_ID: {
					if (notificationMenuEnabled == true) {
						if (canWriteSettings() == true) {
							setSoundWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
						} else {
							requestWriteSettingsThenSet(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
						}
						return true;
					}
					break;
				}

				case ALARM_CONTEXT_MENU_ID: {
					if (alarmMenuEnabled == true) {
						if (canWriteSettings() == true) {
							setSoundWithPermission(PERMISSION_REQUEST_CODE_ALARM, position);
						} else {
							requestWriteSettingsThenSet(PERMISSION_REQUEST_CODE_ALARM, position);
						}
						return true;
					}
					break;
				}

				case SHARE_CONTEXT_MENU_ID: {
					if (shareMenuEnabled == true) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(position);
							if (currentItem != null) {
								String message = describeTrack(currentItem);
								// describeTrack returns an empty string for an item with neither a
								// title nor a uri, so the app-name text is shared instead.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppConfig.getAppName(this, stationIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Did we build a share intent? If so, send it
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}

				// Download the track and play it when done
				case 11: {
					if (playlist != null) {
						AudioItem trackToCacheOnDemand = playlist.getItem(position);
						if (trackToCacheOnDemand != null && trackToCacheOnDemand.isDownloadable() == true
								&& trackToCacheOnDemand.type.isLiveStream() == false) {
							// Each PendingIntent gets a fresh request code from IdGenerator. With
							// flags 0, a PendingIntent matching an existing one by intent and
							// request code is reused with its old extras, so distinct codes keep
							// this play intent and the playlist-load intent from picking up stale
							// extras.
							int id = IdGenerator.next();
							Playlist playlistCopy = playlist;
							String title = trackToCacheOnDemand.title;

							// The intent the service receives to start playback once the download is done
							Intent audioIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this, AudioService.class);
							// This intent reaches AudioService only after the download finishes.
							// It therefore carries the track position, the playlist id, the
							// manager's action prefix, an optional title and a PendingIntent that
							// loads the saved playlist file.
							audioIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", position);
							audioIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
							if (playlistCopy != null) {
								audioIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", playlistCopy.id);
							}
							audioIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX",
									Audio347128_PlaylistManager.getActionPrefix());
							if (title != null && title.isEmpty() == false) {
								audioIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", title);
							}

							Intent loadIntent = Audio347128_PlaylistManager.createLoadIntent(this, "Audio347128_playlist.json");
							audioIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingPlayIntent = PendingIntent.getService(this, id, audioIntent, 0);
							if (pendingPlayIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(trackToCacheOnDemand.uri, false, true, pendingPlayIntent);
								}
								else {
									// No bound service: order the download with the play intent as autoplay intent
									Intent cacheIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", trackToCacheOnDemand.uri);
									cacheIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							// getService returned null. The failure is shown as a toast, and the
							// item still counts as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}

				// Download the track
				case 12: {
					if (playlist != null) {
						AudioItem trackToCache = playlist.getItem(position);
						if (trackToCache != null && trackToCache.isDownloadable() == true
								&& trackToCache.type.isLiveStream() == false) {
							// Uses the same two routes as the download-and-play case, but with
							// AUTOPLAY false and no play intent.
							if (cacheService != null) {
								cacheService.downloadFile(trackToCache.uri);
								return true;
							}
							Intent cacheIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", trackToCache.uri);
							cacheIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
							startService(cacheIntent);
							return true;
						}
					}
					break;
				}

				// Cancel the download
				case 13: {
					// Cancelling needs a bound cache service. Without one, nothing is done and the
					// item reaches the final return true.
					if (playlist != null && cacheService != null) {
						AudioItem trackToCancel = playlist.getItem(position);
						if (trackToCancel != null) {
							cacheService.cancelDownload(trackToCancel.uri);
							return true;
						}
					}
					break;
				}

				// Play the track
				case 14:
				case 15: {
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}

				// Pause the track
				case 16: {
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track; any other row falls through.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null,
								Audio347128.this,
								audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;
				}

				// Stop the track
				case 17: {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null,
								Audio347128.this,
								audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;
				}

				// Rewind the track to the start
				case 18: {
					// For the service's current track, both the playback position and the cached
					// progress go back to 0. For any other track, only the cached progress is
					// reset, and that needs a bound cache service.
					if (audioService != null && playlist != null) {
						boolean reset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							reset = true;
						}
						else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							reset = true;
						}
						if (reset == true) {
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				// Remove the track from the cache
				case 19: {
					if (playlist != null) {
						AudioItem trackToRemove = playlist.getItem(position);
						if (trackToRemove != null) {
							if (cacheService != null) {
								cacheService.deleteCache(trackToRemove.uri);
								return true;
							}
							Intent cacheIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", trackToRemove.uri);
							startService(cacheIntent);
							return true;
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			// A known group that ends in break instead of returning still reaches this return
			// true, so the base class never sees it.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onTrackClick(int position) {
		// Just start playing this item (the service does the rest)
		if (position < 0) {
			return;
		}

		// playTrackAt sets the playlist's current index before asking the service to play, so the
		// selected row and the started track agree.
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// Creates a context menu for an item in the media track list
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

		// Set the title to the selected track title
		if (playlist != null) {
			// An invalid position produces no menu entries at all. A valid position whose item is
			// null gets the generic title and no track info entry.
			if (playlist.isValidIndex(position) == true) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					menu.setHeaderTitle(trackItem.title);

					// Add the track info menu item to the track context menu
					menu.add(TRACK_INFO_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Add the action items to the context menu
				if (ringtoneMenuEnabled == true && hasTelephony() == true) {
					// The ringtone entry is offered only on devices with a phone radio.
					// startSetRingtoneService makes the same check again before setting a
					// ringtone.
					menu.add(RINGTONE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled == true) {
					menu.add(NOTIFICATION_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled == true) {
					menu.add(ALARM_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled == true) {
					menu.add(SHARE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}


	// ================================================================================================
	// OVERRIDDEN MEMBERS
	// ================================================================================================

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio347128_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Continues setting a sound once the user returns from the write settings screen
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Continues the sound request stored by requestWriteSettingsThenSet after the user returns
		// from the system screen. resultCode is not used; the grant is read back with
		// canWriteSettings. If the grant is missing, the stored request is dropped. If it is
		// present, setSoundWithPermission continues with the same request code and track position
		// and may still ask for the storage permission.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings() == true) {
				if (permissionRequestCode != PERMISSION_REQUEST_CODE_NONE && ringtoneType != -1) {
					setSoundWithPermission(permissionRequestCode, ringtoneType);
				}
			}
			else {
				permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
				ringtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// This sets up the activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the toolbar
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio347128_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file
			// instead of taking a new one.
			viewStub.setInflatedId(-1);
			View infatedLayout = viewStub.inflate();

			if (infatedLayout == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set the button listeners
		if (playButton == null) {
			// The fields may already be set; otherwise the buttons are looked up here. The stub
			// has to be inflated first so that these views exist.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in several methods below, so the
		// content layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the saved state
		boolean trackInfoPending;
		if (savedInstanceState != null) {

			// Restore track info display state
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was in progress counts as pending track info even if the info dialog
			// had not yet been shown.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		// Get the track to play automatically (if any)
		Intent currentIntent = getIntent();
		// The launching intent is read only on a fresh start, so a recreated activity does not
		// repeat the auto-play request.
		if (currentIntent != null && savedInstanceState == null) {
			autoPlayTrackIndex = currentIntent.getIntExtra("AutoPlayTrack", -1);
			currentIntent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// If the playlist manager is idle, the activity either asks it to load the saved playlist
		// file or builds the playlist itself. If the manager is busy, the activity waits for its
		// broadcast and only brings back the progress display.
		if (Audio347128_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio347128_track_types, R.array.Audio347128_track_files);

			// Load the playlist if we can expand it, otherwise read the plain file list
			if (playlistExpandable == true) {
				needRefreshAction = true;

				// Read the cached playlist unless we're showing or getting track info
				long playlistMaxAgeMs = (showingTrackInfo == false && trackInfoPending == false)
						? 1000 * 60 * 60 * 24
						: 0;

				// The age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. While track info
				// is open or being fetched, the limit passed is 0.
				Intent loadIntent = new Intent("com.norbefen.djdangdut.Audio347128.PlaylistManager.action.LOAD",
						null,
						this,
						Audio347128_PlaylistManager.class);
				loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME",
						"Audio347128_playlist.json");
				loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS",
						playlistMaxAgeMs);
				startService(loadIntent);
			}
			else {
				// Create the playlist directly...
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// On this path there is no round trip through the manager, so the list is shown at
				// once. If the service is not yet bound, refreshPlaylistView skips auto-play and
				// onServiceConnected handles it later.
				playlistExpander.path = "Audio347128/playlist_795908_547916_347128";

				// ...using the resource arrays...
				playlistExpander = playlistExpander.fromResources(this,
						R.array.Audio347128_track_files,
						R.array.Audio347128_track_titles,
						R.array.Audio347128_track_descriptions,
						R.array.Audio347128_track_types);

				// ...set some other fields and create the playlist
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = currentShuffleMode();
				playlistExpander.repeatMode = currentRepeatMode();
				// The id is this activity's class name. expandPlaylist sets the same id, so both
				// ways of building the playlist give it the same identity.
				playlistExpander.playlistId = this.getClass().getName();

				playlist = playlistExpander.build();

				// Finally, refresh the view
				refreshPlaylistView();
			}
		}
		else {
			// The playlist is already loading
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start. After recreation, the values restored from the
				// bundle are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio347128_track_types, R.array.Audio347128_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio347128_PlaylistManager.isExpanding(this) == true) {
				showRefreshProgress();
			}
		}

		// Set the volume control to the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		// Save the rotation value
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set the default/starting toolbar theme
		applyToolbarTheme(-1);
	}

	// This creates dialogs as they are requested by showDialog
	@Override
	protected Dialog onCreateDialog(int dialogId) {

		Dialog dialog;

		switch (dialogId) {

			case SHOW_TRACK_INFO_DIALOG: {
				// trackInfoView is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Both OK and cancel clear showingTrackInfo, so a later save does
								// not restore a dialog that was closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling also clears pendingTrackItem, so recreating the activity does
						// not restart the fetch. removeDialog discards the cached dialog, so the
						// next request builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	// This creates the toolbar menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// See if we should show the share action
		if (showShareAction == true) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove the share icon if we're not allowing it
			menu.removeItem(R.id.share);
		}

		// Keep the refresh item only if the playlist can be refreshed
		boolean exposeMenuItem = false;
		// The refresh item stays only while needRefreshAction is set. A progress request made
		// before this menu existed is carried out now that refreshMenuItem is known.
		if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true) {
				exposeMenuItem = true;
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		if (exposeMenuItem == true) {
			showRefreshProgress();
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	protected void onDestroy() {
		// After a successful cancel, AsyncTask calls onCancelled instead of onPostExecute, so a
		// result does not arrive after the activity is destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		timeBlinker.stop();
		super.onDestroy();
	}

	// This handles taps on the toolbar menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean s = false;
		switch (item.getItemId()) {

			// This item only shows a toast saying there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				s = true;
				break;
			}

			case R.id.stop: {
				// Tell the audio service to stop
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							Audio347128.this,
							audioService.getClass());
					startService(stopIntent);
				}
				s = true;
				break;
			}

			case R.id.refresh: {
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back to it when the expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				s = true;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					s = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					s = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					s = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				// The shuffle items leave s false, so after the mode is set the item is also
				// passed to the base class.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.share: {
				// Build the share text from the playing track or the selected track
				String string = "";
				// While the service has a track, the text names what it plays, skipping the
				// no-track placeholder, and appends the uri of a shareable item. Otherwise the
				// activity's selected track is described.
				if (audioService != null && audioService.hasTrack() == true) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && currentTitle.equals(getString(R.string.no_track)) == false) {
						string = getString(R.string.listening_to, currentTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable() == true) {
						if (string.length() > 0) {
							string += " ";
						}
						string += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					string = describeTrack(playlist.getCurrentItem());
				}

				// Use a default if we don't have a specific title
				if (string.length() == 0) {
					string = getString(R.string.listening_to, AppConfig.getAppName(this, stationIndex));
				}

				// Share the title
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, string);
				startActivity(shareIntent);
				s = true;
				break;
			}

			default:
				break;
		}

		// Pass unhandled items to the base class
		if (s == false) {
			if (super.onOptionsItemSelected(item) == true) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Saves the list position each time the activity pauses, so the stored position is the one
		// from the latest pause.
		super.onPause();

		// Save the current list position for the next onCreate
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		// Runs every time one of these dialogs is shown, including when dialogs are restored after
		// recreation. The info dialog is filled only while showingTrackInfo is true. For the
		// progress dialog, this is where the fetch task starts, so showing that dialog is what
		// starts the work.
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case SHOW_TRACK_INFO_DIALOG: {
				if (showingTrackInfo == true && trackInfoView != null) {

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View labelView, lineView;
					ScrollView scrollView;

					// Artist
					labelView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position once the view is laid out
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView fScrollView = scrollView;
								fScrollView.post(new Runnable() {
									@Override
									public final void run() {
										fScrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case GETTING_TRACK_INFO_DIALOG: {
				// currentItem is captured as a final local, so the callbacks, which may run after
				// pendingTrackItem has changed, still describe the item they were started for.
				final AudioItem currentItem = pendingTrackItem;
				if (currentItem != null) {
					if (currentItem.type.isLiveStream() == true) {

						// Fetch the stream metadata unless this stream failed last time
						if (isNewHtml(currentItem.uri) == true) {
							pendingTrackItem = currentItem;

							MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
								@Override
								public void onResult(ShoutcastInfo info) {
									showTrackInfo(currentItem, info);
								}

								@Override
								public void onError(String url, int code) {
									// Codes -1 and -3 keep the uri, so its status is not asked for again.
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
								}
							});
							infoTask = metadataTask;
							metadataTask.execute(new String[]{currentItem.uri});
						}
						else {
							// A stream whose uri equals lastBadHtml skips the network request and
							// opens the dialog with empty stream info.
							showTrackInfo(currentItem, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrackItem = currentItem;
						// The listener reads only the item's own fields. The TrackInfo it receives
						// is not used, and empty stream info is shown.
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(currentItem, ShoutcastInfo.empty());
							}
						};

						if (currentItem.isAsset() == true) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								// For example, with playlist.folder "songs" and uri "a.mp3", the
								// asset opened is "songs/a.mp3". A null or empty folder opens the
								// uri as given.
								String albumFolder = currentItem.uri;
								String albumPrefix = (playlist != null) ? playlist.folder : null;

								String albumPath = (albumPrefix != null && ("".equals(albumPrefix) == false))
										? albumPrefix + "/" + albumFolder
										: albumFolder;

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(albumPath)});
							} catch (IOException e) {
								// openFd throws for a missing asset or one stored compressed. The
								// dialog still opens, showing the item's own fields.
								e.printStackTrace();
								infoTask = null;
								this.pendingTrackItem = null;

								// Post the call to avoid re-entrant calls to showDialog
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public final void run() {
											showTrackInfo(currentItem, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else {
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(new String[]{currentItem.uri});
						}
					}
				}
				else {
					// No item to get info for; close the dialog
					if (handler != null) {
						// The removal is posted instead of done here because this code runs while
						// that same dialog is being shown.
						handler.post(new Runnable() {

							@Override
							public final void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	// Checks the current shuffle and repeat modes in the toolbar menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The check marks follow the saved preferences rather than the playlist object, so they
		// are correct even before a playlist exists.
		MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
		if (shuffleParent != null) {
			SubMenu shuffleMenu = shuffleParent.getSubMenu();
			if (shuffleMenu != null) {
				// Set the check mark for the current shuffle mode
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// The same for the repeat menu
		MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
		if (repeatParent != null) {
			SubMenu repeatMenu = repeatParent.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();

				// OFF and any other value keep the "off" item checked.
				int resourceId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						resourceId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						resourceId = R.id.repeat_mode_all;
						break;
					}

					default:
						break;
				}

				MenuItem item = repeatMenu.findItem(resourceId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Sets the sound once the storage permission has been granted
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a granted first result starts SetRingtoneService. A denial, or an empty result from
		// an interrupted request, just clears the pending request below. ringtoneType holds the
		// track position stored by setSoundWithPermission.
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.ringtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_CODE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.ringtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the request code
		this.permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
		this.ringtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable == true) {
			AdManager.resumeAds();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Saves the track info dialog state and the activity state
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves everything that onCreate reads back, under the same keys.
		super.onSaveInstanceState(savedInstanceState);

		// Save the track info state
		if (pendingTrackItem != null) {
			// Written only when a fetch is pending. onCreate treats the item's presence as a fetch
			// to start again.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog only while it is shown. Otherwise no
		// TrackInfoScrollY is written, and onCreate reads the default 0.
		if (showingTrackInfo == true && trackInfoView != null) {
			// Save the scroll position...
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save state information
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		savedInstanceState.putString("StatusText", statusText);
	}

	// Connect to the AudioService and start listening for broadcasts
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if (audioServiceConnected == false && serviceBindRequested == false) {
			// serviceBindRequested keeps a second bindService from being issued while the first
			// bind has not connected yet. onStop resets both flags whenever a bind was
			// requested.
			serviceBindRequested = true;

			// BIND_AUTO_CREATE creates the service if needed. The result arrives later in
			// audioConnection.onServiceConnected, not during this call.
			Intent intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening for AudioService broadcasts...
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
			// A filter accepts an intent whose categories are all listed in the filter. Broadcasts
			// with no category, or with only CATEGORY_DEFAULT, therefore match.
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		// Start listening for set ringtone service broadcasts...
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Start listening for playlist manager broadcasts...
		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Update the player UI
		updatePlayerUi();
	}

	// Unbind from the AudioService and unregister the receivers
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved when the activity stops, unless the manager is already saving.
		// This keeps changes such as a new shuffle order.
		if (playlistExpandable == true && Audio347128_PlaylistManager.isSaving(this) == false) {
			savePlaylist();
		}

		// Stop the cache sync task if we're running
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the AudioService
		if (serviceBindRequested == true) {
			// Undoes the bind made in onStart or playTrackAt. Both flags are reset so that the
			// next onStart binds again.
			unbindService(audioConnection);
			audioServiceConnected = false;
			serviceBindRequested = false;
		}

		// Stop listening for broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a progress request from before the stop is not
		// carried over.
		hideRefreshProgress();
	}

	// Colors the music controls from the toolbar swatch
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
		// -1 means no swatch color. Because opaque white is also -1 as an int, that exact color is
		// treated as no color.
		if (defaultColor != -1) {
			controlsColor = defaultColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarTheme(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	// ================================================================================================
	// METHODS
	// ================================================================================================

	// Builds the "listening to" text for a track
	private String describeTrack(AudioItem item) {
		// For example, title "Song", artist "Ann", year "1999" and no album give "Song (Ann,
		// 1999)", and a remote item adds a space and its URI. Without a title, the URI alone is
		// used; with neither, the message is empty. A non-empty message is wrapped in
		// R.string.listening_to, and an empty one is returned as is.
		String message = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			message = item.title;
			if (hasArtist == true || hasAlbum == true || hasYear == true) {
				message += " (";
				if (hasArtist == true) {
					message += artist;
					if (hasAlbum == true) {
						message += ", " + album;
					}
					if (hasYear == true) {
						message += ", " + year;
					}
				}
				else if (hasAlbum == true) {
					message += album;
					if (hasYear == true) {
						message += ", " + year;
					}
				}
				else if (hasYear == true) {
					message += year;
				}
				message += ")";
			}

			if (item.isShareable() == true) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0) {
			message = item.uri;
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	// Sets the sound once the storage permission is available, asking for it first if needed
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		// The request code and track position are stored first because the permission answer
		// arrives later in onRequestPermissionsResult, which reads them back. If the permission is
		// already held, the sound is set at once and the stored values are cleared.
		this.permissionRequestCode = requestCode;
		this.ringtoneType = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain the permission, then request it
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored field rather than the parameter, because
										// this runs later, when the user confirms the explanation.
										ActivityCompat.requestPermissions(Audio347128.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio347128.this.permissionRequestCode);
										return;
									default:
										permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
										ringtoneType = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
								ringtoneType = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// An unknown request code sets nothing but still clears the stored request.
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_RINGTONE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_CODE_ALARM:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Clear the request code
		this.permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
		this.ringtoneType = -1;
	}

	// Asks the user to allow writing system settings, then sets the sound
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		// Stores the request for onActivityResult. Only OK opens the system screen; the Cancel
		// button, back or a touch outside the dialog clear the stored request.
		this.permissionRequestCode = requestCode;
		this.ringtoneType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package uri limits the system screen to this app's own
								// grant.
								intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								return;
							}
							default: {
								permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
								ringtoneType = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
						ringtoneType = -1;
					}
				});
	}

	// Shows a confirmation dialog with the given message and listeners
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, so callers tell them apart by the which argument.
		// Closing the dialog without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Shows the pause button while playing and the play button otherwise
	private void updatePlayPauseButtons(boolean isCurrentlyPlaying) {
		// A playing service counts only when it plays this activity's playlist; otherwise the play
		// button shows. When both buttons exist, exactly one of them is visible.
		boolean isPlaying = ((isCurrentlyPlaying == true) && (isCurrentPlaylistPlaying() == true))
				? true
				: false;

		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying == true) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying == true) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Returns true if the path differs from the last one whose info could not be read
	private boolean isNewHtml(String filePath) {
		// For example, after a failure on uri U, isNewHtml(U) is false and any other uri gives
		// true. A null path gives false.
		boolean isNew = false;

		if (filePath != null) {
			isNew = (filePath.equals(lastBadHtml) == true) ? false : true;
		}
		return isNew;
	}

	// Returns true if the cached file with the given name exists
	private boolean isCachedFileAvailable(String fileName) {
		// The check short-circuits, so getCachePath is called only with a bound cache service and a
		// non-empty name.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	// Shows the track info dialog for the given track
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo scInfo) {
		// Clears the fetch state right away and moves the dialog switch onto the handler. This
		// works whether it is called from a task callback or from within onPrepareDialog.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(audioItem, scInfo);
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	// Fills the track info fields from the track and its shoutcast info
	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo scInfo) {
		String shoutcastText;
		// The check compares by reference against the object returned by ShoutcastInfo.empty().
		// That object, or null, counts as no stream data.
		if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the track title, a blank line and then
			// the song title, joined by the platform line separator.
			trackInfoTitle = (scInfo.getSongTitle().length() > 0)
					? audioItem.title + lineSeparator + lineSeparator + scInfo.getSongTitle()
					: audioItem.title;

			StringBuilder sb = new StringBuilder();
			// A nonzero status is shown as online. Listener counts and bitrate follow on their own
			// lines.
			sb.append(getString(scInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_peak_listeners, scInfo.peakListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_max_listeners, scInfo.maxListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_bitrate, scInfo.bitrate));
			shoutcastText = sb.toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared in both branches, so onPrepareDialog hides those
		// rows. Only the title, stream info and description can appear.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	// Sets the shuffle mode for the player and the playlist
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Switching to SHUFFLE reshuffles the local list every time it is chosen.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service playlist too
		Playlist servicePlaylistCopy = null;
		if (audioService != null) {
			servicePlaylistCopy = audioService.getPlaylist();
		}
		if (servicePlaylistCopy != null) {
			servicePlaylistCopy.shuffleMode = shuffleMode;

			// The service's copy is reshuffled only when its order differs from ours, or when
			// there is no local playlist. If both names point to one object, the list is therefore
			// shuffled just once.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? servicePlaylistCopy.hasSameOrder(playlist) == false : true)) {
				servicePlaylistCopy.shuffle();
			}
		}

		// Update the toolbar icon(s)
		updateShuffleIndicator(shuffleMode);

		// Update the file preferences
		SharedPreferences sharedPreferences = getAudioPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes to disk before returning, and currentShuffleMode reads the new
				// value from then on.
				prefsEditor.commit();
			}
		}

		// Display the toast if we're using it
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Sets the repeat mode for the player and the playlist
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

		// The service receives the mode through its setter, while the playlist field is set
		// directly. Both follow the same saved value.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set the playlist to the new value
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the toolbar icon
		updateRepeatIndicator(repeatMode);

		// Update the file preferences
		SharedPreferences sharedPreferences = getAudioPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		// Display the toast if we're using it
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Updates the shuffle icon for the given mode
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		// SEQUENTIAL draws the plain shuffle icon with the dimmed color. SHUFFLE keeps the current
		// drawable and tints it with the active color.
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int colorResId;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorResId = inactiveColor;
					break;
				}
				case SHUFFLE: {
					colorResId = activeColor;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
		}
	}

	// Updates the repeat icon for the given mode
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		// Only ONE_TRACK switches to the repeat-one drawable. OFF ends dimmed, and ONE_TRACK and
		// ALL_TRACKS end with the active color from the final setColorFilter.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorResId;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorResId = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorResId = activeColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					colorResId = activeColor;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
		}
	}

	// Shows a message, reusing one toast
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Colors the music controls; -1 takes the color from the toolbar theme
	private void applyToolbarTheme(int color) {
		// activeColor comes from the argument. For -1 it comes from the toolbar theme's text
		// color, and it stays unchanged if the theme attribute is missing. inactiveColor is a
		// dimmed form of activeColor when the theme resolves and equals it otherwise. Transport
		// buttons, title and times get activeColor; shuffle and repeat start dimmed until
		// updateModeIndicators paints them for their modes.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeResId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, themeResId), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	// Preferences shared by the audio activities
	private SharedPreferences getAudioPrefs() {
		// Holds the shuffle mode under "PLAYLIST_MODE" and the repeat mode under "REPEAT_MODE".
		// The list position is kept separately, in getPreferences, which is private to this
		// activity class.
		return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", Context.MODE_PRIVATE);
	}

	// Writing system settings needs a grant on API 23+
	private boolean canWriteSettings() {
		// Below API 23 the permission is granted at install, so the result is true there.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	// Returns false only if the device has no phone radio
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	// Shows the refresh progress, or remembers to do so once the menu item exists
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	// Removes the refresh progress
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Syncs the seek bar, times, title and buttons with the audio service
	private void updatePlayerUi() {

		// Looks up the seek bar every time, because onStop clears it; without a seek bar nothing
		// is updated. When the service holds this playlist, the controls copy its state. Otherwise
		// everything returns to the idle state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService != null && isCurrentPlaylistPlaying() == true) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack() == true) {
					// The bar uses the same unit as getDuration and getPosition, so its
					// progress values pass straight to seekTo.
					seekBar.setMax(audioService.getDuration());

					// Set the title if we don't have one yet
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true) {
						// The title is replaced only when no title view is cached or the status is
						// missing or is the no-track placeholder. A title or error text from a
						// broadcast is kept.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Current position
					String currentTime;
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					// Total time
					int totalTimeValue = audioService.getDuration();
					// A duration of -1 is shown as "0:00".
					setTotalTime(totalTimeValue != -1 ? TimeFormatter.format(totalTimeValue) : "0:00");

					// Keep the progress updated while playing
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Set the seekBar listener after we've synced up everything
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist.
						// setProgress calls from the updater arrive with fromUser false and never
						// seek.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying() == true) {
								audioService.seekTo(progress);
							}

							// Set the current time in any case
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update the play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Nothing of ours is playing
			seekBar.setEnabled(false);
			// Idle state: the bar is disabled and zeroed, play is shown, both times read "0:00",
			// the title is the no-track text and the time display stops blinking.
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopTimeBlink();

			// Update the playlist
			RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.notifyDataSetChanged();
			}
		}
	}

	// Asks the playlist manager to save the playlist
	private void savePlaylist() {
		// The intent names only the file. The playlist itself reaches the manager through
		// setCurrentPlaylist, which therefore comes before startService.
		Intent saveIntent = new Intent("com.norbefen.djdangdut.Audio347128.PlaylistManager.action.SAVE",
				null,
				this,
				Audio347128_PlaylistManager.class);
		saveIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME",
				"Audio347128_playlist.json");

		// Set the current playlist in the manager
		Audio347128_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(saveIntent);
	}

	// Asks the playlist manager to expand the playlist from the resource arrays
	private void expandPlaylist() {
		// A playlist built with only its path, source, modes and id is given to the manager, and
		// the resource array ids travel in the intent with SAVE_AFTER_EXPANDING set.
		// PlaylistManagerReceiver picks up the result with getCurrentPlaylist when
		// PLAYLIST_EXPANDED arrives.
		Intent expandIntent = new Intent("com.norbefen.djdangdut.Audio347128.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio347128_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio347128/playlist_795908_547916_347128";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = currentShuffleMode();
		playlistExpander.repeatMode = currentRepeatMode();
		playlistExpander.playlistId = this.getClass().getName();

		Audio347128_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio347128_track_files);
		expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio347128_track_titles);
		expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio347128_track_descriptions);
		expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio347128_track_types);
		expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME",
				"Audio347128_playlist.json");
		expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);

		// Show the refresh progress
		showRefreshProgress();
	}

	// This refreshes the playlist view
	private void refreshPlaylistView() {

		// Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls
		// to the saved position and, with a bound service, handles any pending auto-play.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio347128));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			// The position written by savePlaybackPosition; 0 when none was saved.
			int trackIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(trackIndex);
			}
		}

		// Start the requested track if nothing else is playing
		if (playlist != null && audioService != null) {

			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, with the service paused on another playlist, the requested track
				// starts. Paused on this same playlist, or playing anything, nothing starts, so
				// the current playback is kept. The request is dropped either way.
				if (audioService.isStopped() == true || (audioService.isPaused() == true && isSamePlaylist == false)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// With no auto-start pending, the method returns here and autoStartPending stays
				// false.
				if (autoStartPending == false) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true || (audioService.isPaused() == true && isSamePlaylist == false)) {
					playTrackAt(0);
				}
			}
			autoStartPending = false;
		}
	}

	// Gets the repeat mode from the preferences
	private Playlist.RepeatMode currentRepeatMode() {
		// Defaults to OFF when nothing is stored. valueOf either returns a constant or throws, so
		// the fallback to the playlist, then the service, then OFF runs only when no preferences
		// object is returned.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPreferences = getAudioPrefs();
		if (sharedPreferences != null) {
			String repeatModeId = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeId);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Gets the shuffle mode from the preferences
	private Playlist.ShuffleMode currentShuffleMode() {
		// Works like currentRepeatMode, with SEQUENTIAL as the stored default and the final
		// fallback.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sharedPreferences = getAudioPrefs();
		if (sharedPreferences != null) {
			String shuffleModeId = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeId);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Saves the list position, player state and current track
	private void savePlaybackPosition() {
		// Stores the first fully visible row, or 0 when no row is fully visible, under "listIndex"
		// in this activity's own preferences; refreshPlaylistView scrolls back to it. The
		// playlist's playback state and current index are written with it.
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			int trackIndex = (firstPosition != RecyclerView.NO_POSITION) ? firstPosition : 0;

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", trackIndex);

					// Write the state if we have a playlist
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	// Returns true if our playlist is the one the audio service has
	private boolean isCurrentPlaylistPlaying() {
		// False when either side is missing. Otherwise it is true whenever the service holds the
		// same playlist, whether that playlist is playing, paused or stopped.
		boolean isNotNull = (audioService != null && playlist != null)
				? true
				: false;
		if (isNotNull == true) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	// Hands the given playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded or expanded playlist to the service while keeping the service's
		// current track selected. Without a service playlist, the new list is handed over
		// unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareForMerge();
				// If the service's list has the same content as the activity's current playlist,
				// the new list is handed over without changing its index. A service playing a
				// different playlist is not touched at all.
				if (servicePlaylist.isEqualTo(playlist) == false) {
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used only if it still points at the service's current
					// item. Otherwise that item is looked up in the new list, first as an item and
					// then by uri. For example, if the service plays X at index 3 and X sits at
					// index 5 in the new list, index 5 becomes current.
					if (index == -1 || AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// If the index is not valid, the new list keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so the list display shows
				// the state the service is really in.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached both after the merge and when the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Updates the shuffle and repeat icons from the preferences
	private void updateModeIndicators() {
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	// Starts blinking the current time view
	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	// Stops blinking and shows the current time view
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * These three setters look up their views on first use and cache them. onStop clears the title
	 * view so it is found again.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// Always keep the status text, even if we don't have the view
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	// Plays the track at the given index
	private void playTrackAt(int selectedIndex) {

		// The current index is set on the activity's playlist, but the item comes from the
		// adapter. Nothing plays when the adapter has no item at that position or the service is
		// not bound.
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(selectedIndex);
		}

		// The playlist is handed to the service before the play intent, so TRACK_INDEX refers to
		// this list.
		if (trackItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
			playIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", selectedIndex);
			startService(playIntent);
			// Clearing trackTitleView makes the next updatePlayerUi take its title from the
			// service.
			trackTitleView = null;
			// Without a live connection, binding with the play intent lets onServiceConnected
			// refresh the controls when it arrives. With one, they are refreshed at once.
			if (audioServiceConnected == false) {
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	// Name of the analytics event
	private static String getEventName() {
		// Returns "audio_event": "Audio" is lowercased and "_event" is appended.
		String className = "Audio";
		return className.toLowerCase() + "_event";
	}

	// Starts the service that sets the track as ringtone, notification sound or alarm sound;
	// permissions are already checked by the caller
	private void startSetRingtoneService(int listIndex, int ringtoneType) {

		// Checks, in order: mounted external storage, a playlist, a valid index, a track that is
		// not a live stream, and a phone radio when a ringtone is requested. Each failure shows
		// its own toast. Only then does SetRingtoneService receive the item, the playlist folder
		// and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true) {
			if (playlist != null) {
				AudioItem entry = null;
				if (playlist.isValidIndex(listIndex) == true) {
					entry = playlist.getItem(listIndex);
				}
				if (entry != null) {

					// Live streams can't be set as sounds
					if (entry.type.isLiveStream() == true) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones need a phone radio; notification and alarm sounds do not.
					if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
					setSoundIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", entry);
					setSoundIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setSoundIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setSoundIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// No external storage available
		String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	// Returns the localized name of the sound type
	private String getSoundTypeLabel(int ringtoneType) {
		int resourceId;
		// Callers in this class pass only these three RingtoneManager constants; any other value
		// throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}


	// ================================================================================================
	// INNER CLASSES
	// ================================================================================================

	// This is the receiver for the SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both service answers are received but cause no change on screen.
			String action = intent.getAction();
			if ("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
				// Nothing to do
			}
			else if ("com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action) == true) {
				// Nothing to do
			}
		}
	}

	/**
	 * Handles the manager's results on the main thread. LOADED and EXPANDED both adopt the
	 * manager's playlist with the saved modes, sync it to the service and refresh the list. LOADED
	 * also saves at once and refreshes the player, while EXPANDED ends the refresh progress.
	 * NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {

				// Does the service have the same playlist?
				boolean matchingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true);

				// Always use the saved modes
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// matchingPlaylist was computed before playlist is replaced below, so it compares
				// the service with the old list. A service with no playlist also counts as
				// matching.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist currentPlaylist = Audio347128_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the track list
					refreshPlaylistView();

					updateModeIndicators();

					// Save the new playlist immediately
					savePlaylist();

					// A matching service receives the new playlist even when syncServicePlaylist
					// left it alone.
					if (matchingPlaylist == true) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if (audioService != null && isCurrentPlaylistPlaying() == true
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {

				// Expand and save the playlist
				expandPlaylist();
			}
			else if ("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {

				// Does the service have the same playlist?
				boolean matchingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true);

				// Always use the saved modes
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist currentPlaylist = Audio347128_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the track list
					refreshPlaylistView();

					updateModeIndicators();

					if (matchingPlaylist == true) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop the refresh progress
				hideRefreshProgress();
			}
			else if ("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
				// Nothing to do
			}
			else if ("com.norbefen.djdangdut.Audio347128.PlaylistManager.broadcast.ERROR".equals(action) == true) {
				String statusMessage = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
				if (statusMessage != null) {

					// valueOf throws for a status name that is not a PlaylistStatus constant. Of
					// the errors, only ERROR_EXPANDING changes the screen, by stopping the refresh
					// progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}

						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	// This is the receiver for the AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// This is the receiver for the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped while the service plays some other playlist, so playback
			// started from another screen does not change these controls.
			if (Audio347128.this.isCurrentPlaylistPlaying() == false) {
				// The current playlist is not the active one; ignore these messages
				return;
			}

			if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action) == true) {
				String stateString = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
				intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

				// Preparing shows pause and zeroes the time. Stopped zeroes the time and shows
				// play. Playing resyncs everything through updatePlayerUi, which also restarts the
				// progress loop. Paused shows play and starts the blinking time. The track list is
				// redrawn after every state change.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						stopTimeBlink();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							// Only reset the status if we've actually started playing
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						// Get the title of the track that is actually playing
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}

					default:
						break;
				}

				// Update the playlist
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action) == true) {
				if (seekBar != null) {
					// A missing extra moves the bar to 0.
					int seekPosition = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
				String nowPlayingText = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");

				// Default to no track if no text was supplied
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// For example, a stopped service that reports a title after a track has played
					// leaves the title blank. Before anything has played, while the status is
					// still the no-track text, the reported title is shown.
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					// Blank the status if we're stopped after playing something
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action) == true) {
				// Show the message the audio service supplied
				String errorMessage = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Syncs the cache states with the playlist tracks and updates the track list
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read, both in doInBackground and in
		 * onPostExecute.
		 */
		Audio347128 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// Walks the playlist on a background thread and brings each track's cache record in
			// line with the files on disk and with playback, stopping early once cancelled. It
			// reads the activity's playlist, cacheService and audioService fields directly.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {

				// Both settings are read once per run and apply to every track in this pass.
				boolean caching = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, currentTrack is AudioItem.empty();
					// isCurrentTrack is only consulted together with playlistMatches below.
					AudioItem currentTrack = playlistMatches == true ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int nTracks = activity.playlist.size();
					for (int trackCount = 0; trackCount < nTracks && this.isCancelled() == false; ++trackCount) {
						AudioItem track = activity.playlist.getItem(trackCount);
						if (track != null) {
							String trackUri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentTrack);

							// A record flagged as cached loses the flag when caching is off or its
							// file is gone. A DOWNLOADED record without the flag gains it if the
							// file exists and otherwise drops back to NONE.
							if (activity.cacheService.isDownloaded(trackUri) == true) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								if (cacheItem.cached == true) {
									// Clear the cached flag if the file is gone
									if ((caching == true && activity.isCachedFileAvailable(cacheItem.fileName)) == false) {
										activity.cacheService.setItemFlag(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (caching == true && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(trackUri, true);
									}
									else {
										activity.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED tracks are downloaded here only with auto-download on,
								// and only for downloadable tracks that are not live streams.
								// PLAYING or STREAMING records of any track the service is not
								// playing become STOPPED.
								if (autoDownload == true && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() == true && track.type.isLiveStream() == false) {
										activity.cacheService.downloadFile(track.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (playlistMatches == false || isCurrentTrack == false)) {
									activity.cacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mark the track the service is playing
							if (playlistMatches == true && isCurrentTrack == true) {
								// The service's current track is marked STREAMING, PLAYING or
								// PAUSED. A track that is neither playing nor paused is skipped
								// and does not count as a change.
								if (activity.audioService.isPlaying() == true) {
									if (activity.audioService.isStreaming() == true) {
										activity.cacheService.setItemState(trackUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemState(trackUri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (activity.audioService.isPaused() == false) {
										continue;
									}
									activity.cacheService.setItemState(trackUri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the cached-flag rules run and playback
					// states are left as they are.
					int nTracks = activity.playlist.size();
					for (int trackCount = 0; trackCount < nTracks && this.isCancelled() == false; ++trackCount) {
						AudioItem track = activity.playlist.getItem(trackCount);
						if (track != null) {
							String trackUri = track.uri;
							if (activity.cacheService.isDownloaded(trackUri) == true) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								if (cacheItem.cached == true) {
									if (caching == true && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(trackUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (caching == true && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(trackUri, true);
									}
									else {
										activity.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		// Refresh the track list if anything changed
		@Override
		protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean) object;
			// A cancelled task never redraws, even if records changed. Otherwise the whole list is
			// redrawn after any change.
			if (this.isCancelled() == false && changed == true && activity.recyclerView != null) {
				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
