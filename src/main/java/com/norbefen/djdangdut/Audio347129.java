/*
 * Shows one audio playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * drives a bound AudioService for playback and an AudioCacheService for downloads. The playlist is
 * either built straight from string-array resources or, when expandable, requested from
 * Audio347129_PlaylistManager with LOAD or EXPAND intents whose results come back as local
 * broadcasts to PlaylistManagerReceiver. currentPlaylist is the shared state: it exists before
 * binding and is handed to, or replaced by, the service's copy on connection and after each load.
 * onStart binds and registers receivers, and onStop saves, unbinds and unregisters, so service
 * broadcasts only update the screen between those calls.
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
 * Implements the two PlaylistAdapter listener interfaces so that row taps arrive in onTrackClick
 * and row long-presses in onCreateTrackContextMenu, while every transport and indicator button in
 * the controls bar is routed to the single onClick switch.
 */
public class Audio347129 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static boolean enabled = true;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio347129_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int toolbarColor;

	// =====================================================================================
	// Parent navigation

	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Parent navigation is decided by the shared static ParentChecker, keyed by the "material"
		// string, together with the class names listed in activity_000_classes.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private LocalBroadcastManager localBroadcastManager;

	// Background task that syncs the cache states with the playlist
	private CacheSyncTask cacheSyncTask;

	// Track info data
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description ScrollView in the track info dialog. It is
	 * captured in onSaveInstanceState, read back in onCreate and applied after layout in
	 * onPrepareDialog, and it is reset to 0 whenever fresh info is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by track info dialog 2. A null or empty value hides that section's heading,
	 * divider line and text in onPrepareDialog; the title instead falls back to the
	 * track_has_no_title string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. A non-null value restored in
	 * onCreate marks an interrupted fetch, and onCreate then treats it like a showing dialog when
	 * choosing the playlist's maximum age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; each success or failure path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;

	// Last url whose metadata page could not be used
	volatile String lastBadHtml;

	/**
	 * Result of Playlist.isExpandable, which decides whether the playlist is loaded through the
	 * playlist manager or built from resources, whether onStop saves it, and whether onRestart
	 * resumes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both playlist and service are ready; onCreate sets it
	 * false and each consumer clears it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false on each onPause.
	 */
	private boolean retainingInstance;

	// LayoutManager: using linear
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// UI stuff
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh animation was asked for before the options menu created
	 * refreshItem, so onCreateOptionsMenu can start it then; it is also saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for an expandable playlist.
	 */
	private boolean needRefresh;
	/**
	 * Also written to and read from the saved instance state so the dialog contents are restored
	 * after recreation.
	 */
	boolean showingTrackInfo; // so scrollview can be set

	// Current playlist. This is created before the service is bound. It is copied to
	// the service when binding is complete.
	private Playlist currentPlaylist;
	private AudioCacheApi cacheApi;

	// UI fields
	private SeekBar seekBar;
	/**
	 * The control views are looked up lazily and cached by the setters below; onStop and playTrack
	 * null some of them so the next use looks them up again in the current layout.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// App id used for the share text
	int appId = -1;

	// Pending request (permission, etc.) and the track it applies to
	private int pendingRequestCode = -1;
	/**
	 * Paired with pendingRequestCode; both are -1 when nothing is pending. They carry the group id
	 * and track index across the write-settings screen and the storage permission prompt, and
	 * every completion or cancel path resets both.
	 */
	private int pendingTrackIndex = -1;

	// Player type this activity prefers
	private PlayerType playerType = PlayerType.STREAM;

	// Reused for toast messages
	private Toast toast = null;

	// The status text: this may be "no tracks" or a song description or an error.
	private String statusText;

	// Context menu items may have a group id that is one of these values.
	private static final int GROUP_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm group ids (1, 2 and 3) are also passed as permission
	 * request codes by setTrackAs, so onRequestPermissionsResult switches on the same constants.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * For every context menu group the menu item id is the track position in currentPlaylist,
	 * which onContextItemSelected reads back with getItemId.
	 */
	private static final int GROUP_CACHE_PLAY = 11;
	private static final int GROUP_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CACHE_DOWNLOAD_CANCEL = 13;

	private static final int GROUP_PLAYBACK = 14;
	private static final int GROUP_PLAYBACK_PLAY = 15;
	private static final int GROUP_PLAYBACK_PAUSE = 16;
	private static final int GROUP_PLAYBACK_STOP = 17;
	private static final int GROUP_PLAYBACK_SEEK_TO_START = 18;

	private static final int GROUP_PLAYBACK_CLEAR_CACHE = 19;

	private static final int GROUP_TRACK_INFO = 6;

	// Context menu options that are enabled
	private boolean ringtoneEnabled = true;
	/**
	 * Flags for the optional context menu entries; each is checked both when the menu is built and
	 * when an item is selected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	// Shared color ids
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both tint colors start as the same ARGB value; applyToolbarColors replaces activeColor with
	 * the toolbar theme text color and derives inactiveColor as a dimmed version of it.
	 */
	private int inactiveColor = 0xDFFFFFFF;


	// Broadcast receiver for AudioService
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A non-null receiver means it is registered: onStart creates and registers each one only when
	 * null, and onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Bound service for playback
	private AudioService audioService;
	/**
	 * serviceBinding is set as soon as bindService is called and stays true until onStop, so
	 * onStart never binds twice and onStop unbinds whenever either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Connection for the playback service; on connect it reconciles the activity's playlist with
	 * the service's and performs any requested auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service exposes itself through ServiceBinder.serviceReference; the null checks
			// that follow allow for get() returning nothing.
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;

			// Update the UI for the current state
			updatePlaybackUi();
			// A service paused on this playlist makes the current time blink again, as it did
			// before the activity was stopped.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// =============================
			// Playlist/pause handling
			// =============================
			if (currentPlaylist != null && audioService != null) {  // data in the activity has been set

				// Retrieve what the audio service has
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a playlist receives ours from index 0 without auto-start, so
				// binding alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {  // service has no playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (currentPlaylist.isSamePlaylist(servicePlaylist)) { // same playlist
					// When both describe the same playlist the activity adopts the service's
					// object, and the adapter is switched to it too, so list rows and the service
					// read and change one instance; a different playlist in the service is left
					// playing until the user starts a track here.
					currentPlaylist = servicePlaylist; // replace activity data to avoid two objects
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					// Let the adapter use the service's copy of the playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack comes from the starting intent's AutoPlayTrack extra. For example
				// an extra of 3 plays track 3 here and is then reset to -1, so a later rebind in
				// onStart does not play it again.
				if (autoPlayTrack >= 0) { // auto-play track (if requested)
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) { // auto-play first
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Update the shuffle/repeat indicators
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
			serviceBound = false;
		}

	};

	// Bound service for caching
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Connection for the cache service; cacheBound tracks it and a disconnect also drops cacheApi.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceReference.get();
			cacheBound = true;

			// Set up the cache
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio347129_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}

	};

	// Track to play automatically once the playlist and service are ready
	private int autoPlayTrack = -1;

	// Last rotation state: this is initially -1 (uninitialized).
	private int rotation = -1;

	// Blinking
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity, so runnables posted from fetch callbacks run
	 * where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current time view between visible and invisible; it is started when
	 * playback pauses and ended by stopBlink, which leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once and re-posts itself every 1000 ms only while the
	 * service reports playing, so the chain ends by itself after a pause or stop. A position of -1
	 * shows "0:00" and setProgress clamps -1 to the bar's minimum.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) { // first filter
				if (seekBar != null) { // second filter
					// If the position returns -1, the media player is in a bad state
					// and cannot be used: use "0:00" for current time.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000); // every 1 seconds
					}
				}
			}
		}
	};

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			switch (v.getId()) {
			// Play hands the whole playlist to the service and starts at the playlist's current
			// index, or 0 without a playlist, with player type 0.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					int playTrackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;

					intent = new Intent(audioService.getPlayAction(), null, Audio347129.this, audioService.getClass());
					intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", playTrackIndex);
					intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, Audio347129.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio347129.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// With the service on this playlist the service changes track; otherwise only the
				// playlist cursor moves and the list redraws to show the new current row without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, Audio347129.this, audioService.getClass());
					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, Audio347129.this, audioService.getClass());
					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// Shuffle is a two-way toggle between SEQUENTIAL and SHUFFLE, based on the saved
				// mode rather than the playlist's field.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step toasting
				// the new mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				String msg = null;
				switch (repeatMode) {
				case OFF:
					msg = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
					break;
				case ONE_TRACK:
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
					break;
				case ALL_TRACKS:
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, msg);
					break;
				}
				break;

			}
		}
	}

	// Convenience method to set the shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle(); // only shuffled when turned on
			}
		}
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is shuffled again only when there is no activity playlist or
				// hasSameOrder reports a different order; when the order already matches, the
				// order just produced by the activity's shuffle is kept.
				if (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences settings = getSettingsPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is on disk before any later
				// getSavedShuffleMode call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Convenience method to set the repeat mode
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences settings = getSettingsPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL restores the default shuffle icon tinted inactive, while SHUFFLE keeps the
	 * current icon and only tints it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); // default icon
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN); // PorterDuff.Mode.SRC_IN = single color
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and are
	 * told apart only by the final active or inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatMode.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		}
	}

	/**
	 * Two states: without a service playing this playlist every control is reset to the "no track"
	 * look; otherwise the seek bar gets the track duration, position and time texts, a fresh seek
	 * listener and restarted progress updates. It looks the seek bar up again on each call because
	 * onStop drops the cached one.
	 */
	private void updatePlaybackUi() {
		// Find the seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is only enabled when this playlist is running.
			if (audioService == null || !isPlayingThisPlaylist()) { // no service: disable controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Notify the adapter that the playlist is not playing
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else { // has service: enable controls

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Handle seekbar
					seekBar.setMax(audioService.getDuration());

					// Set the title if something is available
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the progress bar
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Set the total position
					int dur = audioService.getDuration();
					// A duration of -1 from the service is shown as "0:00".
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					} else {
						setTotalTime("0:00");
					}

					// If the service is playing: restart progress updates
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000); // every 1 seconds
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek the service when the user moves the seek bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// Update the time display
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				updateControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * Play and pause buttons are mutually exclusive. The flag is forced false unless this playlist
	 * is the one loaded in the service, so playback of another playlist leaves the play button
	 * showing here.
	 */
	private void updateControls(boolean isPlaying) {
		// Ensure this playlist is playing before turning on the pause button
		if (isPlaying && isPlayingThisPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Show the current playback time.
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Show the total track time.
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Show the title in the player controls.
	private void setTrackTitle(String title) {
		// statusText is kept in step with the shown title because it is compared with the no_track
		// placeholder elsewhere and saved in instance state.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// Stop blinking the current time and leave it visible
	private void stopBlink() {
		// Does nothing while currentTimeView is still null, since the view is needed to make the
		// time visible again.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// =====================================================================================
	// Listener methods
	// =====================================================================================

	@Override
	public void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		// Switch to this position in the playlist and start playing.
		playTrack(position);

		// Analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Context menu listener methods
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Every entry uses the row position as its item id. Without a valid playlist item no
		// entries are added; a null item gets the generic header and no track info entry.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item1 = currentPlaylist.getItem(position);
			if (item1 != null) {
				menu.setHeaderTitle(item1.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs a phone
			if (ringtoneEnabled && hasPhone()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// =====================================================================================
	// Threads
	// =====================================================================================

	// Background task to sync cache item states with the playlist, for example marking
	// cached items as stopped when switching tracks.
	final class CacheSyncTask extends AsyncTask {
		Audio347129 activity;

		@Override
		protected final Object doInBackground(Object[] nothing) {

			Playlist playlist = activity.currentPlaylist;
			boolean changes = false;

			// Both a playlist and the bound cache service are needed; otherwise the result is
			// false and nothing is redrawn.
			if (playlist != null && activity.audioCacheService != null) {

				// Fetch the cache preferences once, since they are the same for all tracks
				boolean keepCachedFiles = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					// When the service holds a different playlist the comparison item is
					// AudioItem.empty(), so no row counts as the service's current track.
					boolean realPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem item = realPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.currentPlaylist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item1 = activity.currentPlaylist.getItem(i);
						if (item1 != null) {
							String url = item1.uri;
							boolean same = item1.isSameTrack(item);

							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A cached flag is cleared unless caching is kept and the file is
								// still on disk. A downloaded item without the flag is either
								// flagged, when kept and present, or reset to NONE; for example,
								// disabling the cache preference turns every downloaded item back
								// to NONE on the next sync.
								if (cacheItem.cached) {
									if (!(keepCachedFiles && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										changes = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changes = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items start downloading unless
								// they are not downloadable or are live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item1.isDownloadable() && !item1.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item1.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!realPlaylist || !same)) {
									// Stopped playing if the item is not the current item
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changes = true;
								}
							}

							// If this item is current, keep the same state as the service.
							if (realPlaylist && same) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changes = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changes = true;
								}
							}
						}
					}
				} else {
					// We have a current playlist, but no service
					int n = activity.currentPlaylist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item1 = activity.currentPlaylist.getItem(i);
						if (item1 != null) {
							String url = item1.uri;

							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(keepCachedFiles && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										changes = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changes = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changes);
		}

		@Override
		protected final void onCancelled() {
			// nothing to do: just don't access the UI
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// Redraws only when not cancelled, something changed and the list still exists.
			Boolean changes = (Boolean) obj;
			if (!isCancelled() && changes.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	// Whether the cached file exists in the cache folder
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// =====================================================================================
	// Ringtones and permissions
	// =====================================================================================

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles OK and Cancel and tells them apart by the button argument;
		// dismissing with back goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending type and track, then explains the need; OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult picks
	 * up, and Cancel or dismissal clears the pending pair.
	 */
	private void requestWriteSettings(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Allow the user to go to the device's settings panel.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Cancel action
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
			}
		}, new DialogInterface.OnCancelListener () {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * From API 23 the write-settings grant is checked at run time with Settings.System.canWrite;
	 * earlier versions grant it with installation, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    return Settings.System.canWrite(this);
		} else {
            return true;
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case GROUP_RINGTONE: // Ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case GROUP_NOTIFICATION: // Notification
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case GROUP_ALARM: // Alarm ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The write-settings screen returns no useful result, so the permission is checked again.
		// For example, choosing ringtone for track 4 stores pending (1, 4); on return with
		// permission, setTrackAs(1, 4) continues, possibly asking for storage next.
		case 50: // Write settings: result is not passed, so check again now
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setTrackAs(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
	 * reports no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Start the service that sets the track as ringtone, notification or alarm sound
	private void startSetRingtone(int trackIndex, int ringtoneType) {

		// Ensure the external storage is available.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (currentPlaylist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Can't set a live stream: there is no fixed audio file
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Can't set ringtone for devices with Wifi only
		if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Return broadcast will be from SetRingtoneService.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
		intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws, and
	 * every caller here passes one of the three supported constants.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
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

	// Start playing the track at the given position
	private void playTrack(int position) {
		// Update the playlist
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		// Get the item from the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", position);
			startService(intent);

			// Reset the field for the track title
			titleView = null;

			// Must bind to the service if it is not yet bound
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Without a menu item yet, the request is kept in refreshPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Builds an empty playlist shell with the saved modes and this class name as id, passes it
	 * through the manager's static slot, and sends EXPAND with the resource array ids and the file
	 * name to save to afterwards. The manager answers with PLAYLIST_EXPANDED or an ERROR
	 * broadcast, and both stop the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.norbefen.djdangdut.Audio347129.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347129_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio347129/" + "playlist_795908_547916_347129";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();
		Audio347129_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347129_track_files);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347129_track_titles);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347129_track_descriptions);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347129_track_types);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347129_playlist.json");
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
	 * saved by savePosition. Auto-play requests are checked here because this runs after a load or
	 * expansion.
	 */
	private void updateListAdapter() {

		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio347129));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(currentPlaylist);
			}
		}

		// Scroll to the last saved position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int currentIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}

		// Auto-play if requested
		if (currentPlaylist != null && audioService != null) {
			// Auto-play only when the service is stopped or paused on a different playlist, so a
			// paused track of this playlist is not restarted. The request is used up even when it
			// is not honoured.
			if (autoPlayTrack >= 0) { // auto-play track (if requested)

				boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// For example, with the service paused on another playlist the requested track
				// plays, while a service paused on this playlist stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) { // auto-play first
				boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	// =====================================================================================
	// Preferences
	// =====================================================================================

	private SharedPreferences getSettingsPreferences() {
		return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name with SEQUENTIAL as default; Enum.valueOf throws for a stored name that
	 * is not a constant. The fallback through playlist, service and SEQUENTIAL is reached only
	 * when the preferences object is null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getSettingsPreferences();
		Playlist.ShuffleMode mode = null;
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same as getSavedShuffleMode, with OFF as default and the repeat mode fields as fallbacks.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getSettingsPreferences();
		Playlist.RepeatMode mode = null;
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's playback state name and current index under playerState and currentTrack.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}

			// Record the scroll position and state so these can be restored later
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static slot, not the intent; the intent carries
	 * only the file name to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norbefen.djdangdut.Audio347129.PlaylistManager.action.SAVE", null, this, Audio347129_PlaylistManager.class);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347129_playlist.json");
		Audio347129_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * True when the service holds this playlist, whatever its playback state; every UI update from
	 * the service is gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	// Merge the service's playing details into the loaded playlist so the same track
	// stays current when the playlist is refreshed, then hand the playlist to the service.
	private void mergeServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareForMerge();

				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// The service's index is kept if its item is the service's current track;
					// otherwise the track is searched in the new playlist by item, then by uri.
					// For example, a current track at index 2 that moved to 5 after a refresh
					// makes index 5 current.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = playlist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOf(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied even when no index fix was needed, and the merged
				// playlist then replaces the service's from startIndex 0.
				playlist.playbackState = audioService.getState();
			}

			// Set the loaded playlist into the service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	// =====================================================================================
	// Broadcast receivers
	// =====================================================================================

	// Receiver to handle playback state updates from the player.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// do nothing if playlist not played
			if (!isPlayingThisPlaylist()) return;

			if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");

				intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Preparing already shows the pause button and resets the position, before the
					// service reports Playing.
					updateControls(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updateControls(false);
					stopBlink();

					// Clear the title unless it shows the "no track" text
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updateControls(true);
					stopBlink();
					break;
				// Paused shows the play button and blinks the current time until playback resumes
				// or stops.
				case Paused:
					updateControls(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}

				// Notify the adapter that the state has changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
  			} else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action)) {
  				if (seekBar != null) {
	 				// The seek position defaults to 0 when the extra is absent.
	 				int seekPosition = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
	 				seekBar.setProgress(seekPosition);
	 				setCurrentTime(TimeFormatter.format(seekPosition));
 				}
			} else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playing = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder; a non-empty text arriving while the service
				// is stopped and a title is shown clears the title instead.
				if (playing == null || playing.length() == 0) {
					playing = getString(R.string.no_track);
				}

				// A stopped player with a title shown clears the title
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					playing = "";
				}

				setTrackTitle(playing);
			} else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist becomes currentPlaylist with
	 * the saved modes, is merged with the service and shown; a missing one starts an expansion; an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean isPlayingAudioService = false;

			if ("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before currentPlaylist is replaced, so it compares the service with the
                // old playlist; true when the service has no playlist or held ours, and then the
                // new playlist is pushed again after the merge.
                isPlayingAudioService = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist playlist = Audio347129_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					// Saved modes override whatever modes the loaded file carried.
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					mergeServicePlaylist(currentPlaylist);

					// Refresh the displayed playlist
					updateListAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Save the corrected playlist
					savePlaylist();

					if (isPlayingAudioService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Playlist does not exist, so start expanding
				expandPlaylist();

			} else if ("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				isPlayingAudioService = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist playlist = Audio347129_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Unlike a load, no save is sent here, because the EXPAND intent already asked
					// the manager to save after expanding.
					mergeServicePlaylist(currentPlaylist);

					// Refresh the displayed playlist
					updateListAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (isPlayingAudioService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only expansion errors change the UI, by stopping the refresh animation; load and
				// save errors are ignored.
				String statusString = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	// Receiver for cache state updates
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Neither result needs handling here
			String action = intent.getAction();
			if ("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Convenience method to show toast messages
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Text to share for a track: title with artist, album and year, plus the url if it may be shared
	private String getListeningText(AudioItem item) {
		String playing = "";
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {

				StringBuilder sb = new StringBuilder();

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					sb.append(title).append(" ").append("(");

					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ").append(album);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasAlbum) {
						sb.append(album);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
					title = sb.toString();
				}

				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				playing = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					playing = item.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to text.
		return playing.length() > 0 ? getString(R.string.listening_to, playing) : "";
	}

	// =====================================================================================
	// Lifecycle methods
	// =====================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Embedded activity title
		setToolbarTitle(R.string.Audio347129_activity_title);

		// Play controls
		ViewStub stub = (ViewStub) (findViewById(R.id.music_controls));
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep their own layout id, which
			// onToolbarSwatchReady looks up to color the bar.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Playback buttons
		if (playButton == null) {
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null) {
			shuffleMode.setOnClickListener(this);
		}

		ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			repeatMode.setOnClickListener(this);
		}

		// The layout must contain the recycler view; later code uses recyclerView without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

 		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfo;
		// Restores the track info dialog fields and menu flags saved in onSaveInstanceState, using
		// the same keys.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showTrackInfo = true;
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

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}

		// The auto-play track comes from the starting intent
		Intent startIntent = getIntent();
		// Auto-play is read only on a fresh start, so recreation after rotation does not replay
		// the track.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Initialize the playlist if needed, or just wait if the manager is already retrieving it.
		if (!Audio347129_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio347129_track_types, R.array.Audio347129_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// Reload at once when track info is being shown, else allow a day-old playlist
				long maxAge = !showingTrackInfo && !showTrackInfo ? 86400000L : 0L;
				Intent intent = new Intent("com.norbefen.djdangdut.Audio347129.PlaylistManager.action.LOAD", null, this, Audio347129_PlaylistManager.class);
				intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347129_playlist.json");
				intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio347129/" + "playlist_795908_547916_347129";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio347129_track_files, R.array.Audio347129_track_titles, R.array.Audio347129_track_descriptions, R.array.Audio347129_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				currentPlaylist = resourceBuilder.build();
				updateListAdapter();
			}
		} else {

			// Playlist manager is active
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio347129_track_types, R.array.Audio347129_track_files);
				needRefresh = playlistExpandable;
			}
			// If the playlist is being expanded, the refresh icon must show the animation
			if (Audio347129_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set volume control to use media stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		// Get the window rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation is recorded for later comparison; it stays -1 when no display is
		// returned.
		if (display != null) {
			rotation = display.getRotation();
		}

		// Set the initial toolbar color: required or action icons will not be visible
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means no color was found; the text colors are still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * With -1 the text color comes from the toolbar theme, and activeColor keeps its previous
	 * value when that attribute does not resolve. inactiveColor is the theme's dimmed version of
	 * activeColor, and the shuffle and repeat icons start inactive until the indicator updates
	 * recolor them.
	 */
	private void applyToolbarColors(int textColor) {

		if (textColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, attr));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, attr), activeColor);
		}

		// Apply text colors to UI elements that are placed outside of the ActionBar tintable elements
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null) {
			shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are resumed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.resumeAds();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio playing service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, Audio347129.this, AudioService.class);
			intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Play service updates
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		// Set ringtone updates
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		// Playlist manager updates
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.norbefen.djdangdut.Audio347129.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the scroll position and player mode.
		savePosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
	 * unbinds, unregisters every receiver and drops the cached seek bar and title view so they are
	 * looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio347129_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Shut down the background sync task if it is running
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the playback service
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		// UI adjustments
		stopRefreshAnimation();
	}

	/**
	 * Cancels any info fetch and drops the service reference before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {

		// Release resources
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	// =====================================================================================
	// View callbacks
	// =====================================================================================

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progress;
		switch(id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog1) {
							showingTrackInfo = false;
						}
					})
					.create();
			return dialog;
		case 3:
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2 fills each section from the trackInfo fields; for dialog 3 starts the fetch for
	 * trackInfoItem, since this runs on every showDialog call.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Prepare track info
		if (id == 2) {
			// Nothing is filled unless the dialog is meant to be showing and its view was
			// inflated.
			if (!this.showingTrackInfo || trackInfoView == null) {
				return;
			}

			// Title
			TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);

			if (view != null) {
				view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			// Artist
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
			} else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
			}

			// Album
            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
              if (view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

			// Year
            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

			// Shoutcast
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            view =  (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

			// Description
            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll is applied after the dialog's layout has measured
						// the description.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
		} else if (id == 3) {
			// Fetch the info for the selected track
			final AudioItem item = trackInfoItem;

			if (item != null) {
				// Live streams skip straight to empty info when the url is the last one that
				// failed; otherwise their metadata is fetched with MetadataFetchTask.
				if (item.type.isLiveStream()) {
					if (!isNewHtml(item.uri)) {
						showTrackInfo(item, ShoutcastInfo.empty());
					} else {
						trackInfoItem = item;
						MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Codes -1 and -3 keep the url, so its status page is not asked for again.
								if (code == -1 || code == -3) {
									lastBadHtml = url;
								}
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
					return;
				}

				trackInfoItem = item;
				final TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo tags) {
						// A null tags result leaves artist, album and year empty; the title and
						// description come from the playlist item.
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
						trackInfoTitle = item.title;
						trackInfoArtist = tags != null ? tags.artist : "";
						trackInfoAlbum = tags != null ? tags.album : "";
						trackInfoYear = tags != null ? tags.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Assets are opened through the asset manager. A folder of "music" and uri "a.mp3"
				// give "music/a.mp3"; a null or empty folder uses the uri alone.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					} catch (IOException exception) {
						exception.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(
									new Runnable() {
										@Override
										public void run() {
											// Show what the playlist knows about the track
											removeDialog(3);
											fillTrackInfo(item, ShoutcastInfo.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									}
							);
						}
					}
					return;
				}
				// Any other non-live item has its tags read by StreamInfoTask from its uri.
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}
			// Without an item the progress dialog is removed in a posted runnable, after
			// showDialog has finished.
			if (handler != null) {
				handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						}
				);
			}
		}
	}

	// Fill the track info fields from the playlist item and any stream metadata
	private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lf = System.getProperty("line.separator");
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
					? (item.title + lf + lf + shoutcastInfo.getSongTitle())
                    : item.title;

			StringBuilder sb = new StringBuilder();
			sb.append(getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lf);
			sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lf);
			sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(lf);
			sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(lf);
			sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Show the track info dialog
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							fillTrackInfo(item, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNewHtml(item.uri);
						}
					}
			);
		}
	}

	// Convenience method to determine if fetched metadata is new
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Share is shown as an action when enabled; the refresh item is kept only when needRefresh is
	 * set, and an animation requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is always shown as an action
		if (shareAsAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else{
			menu.removeItem(R.id.share);
		}

		// Refresh is only available for an expandable playlist
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes; an unexpected
	 * repeat mode falls through to OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the menu items for the current modes
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem2 = subMenu.findItem(id);
				if (menuItem2 != null) {
					menuItem2.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem menuItem2 = subMenu.findItem(id);
				if (menuItem2 != null) {
					menuItem2.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat items need a playlist. Shuffle items are applied but left unhandled, so the
	 * superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll row is saved first, so the list returns to it after the expanded playlist
			// is shown.
			savePosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share: {
			String msg = "";

			// Get the text for the current track
			if (audioService != null && audioService.hasTrack()) {
				String title1 = audioService.getNowPlayingText();
				if (title1 != null && title1.length() > 0 && !title1.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title1);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isShareable()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item1.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				msg = getListeningText(currentPlaylist.getCurrentItem());
			}

			// Report the app if there is no track
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio347129.this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item); // let parent process the item
		}
		return true;
	}

	/**
	 * Menu item ids carry the track index and group ids select the action; an id of -1 goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case GROUP_RINGTONE:
			if (ringtoneEnabled) {
				// Setting a sound first needs the write-settings grant; without it the request
				// detours through the system settings screen and resumes in onActivityResult.
				if (canWriteSettings()) {
					setTrackAs(GROUP_RINGTONE, itemId);
				} else {
					requestWriteSettings(GROUP_RINGTONE, itemId);
				}
			}
			break;
		case GROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setTrackAs(GROUP_NOTIFICATION, itemId);
				} else {
					requestWriteSettings(GROUP_NOTIFICATION, itemId);
				}
			}
			break;
		case GROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setTrackAs(GROUP_ALARM, itemId);
				} else {
					requestWriteSettings(GROUP_ALARM, itemId);
				}
			}
			break;
		case GROUP_SHARE:
			if (shareEnabled) {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null) {
						String msg = getListeningText(audioItem);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case GROUP_CACHE_PLAY:
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

					// Set up the intent that caching will send when done.
					int requestCode = IdGenerator.next();

					final Playlist playlist = currentPlaylist;
					String title1 = audioItem.title;
				    Intent pendingIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, Audio347129.this, AudioService.class);
					pendingIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", itemId);
					pendingIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
					if (playlist != null) pendingIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", playlist.id);
					pendingIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio347129_PlaylistManager.getActionPrefix());
					if (title1 != null && !title1.isEmpty()) pendingIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", title1);

					// Set the playlist data
					Intent loadIntent = Audio347129_PlaylistManager.createLoadIntent(Audio347129.this, "Audio347129_playlist.json");
					// The play intent carries a second PendingIntent that loads this playlist
					// file, plus the playlist id, manager prefix and title.
					pendingIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio347129.this, IdGenerator.next(), loadIntent, 0));
					PendingIntent intent1 = PendingIntent.getService(this, requestCode, pendingIntent, 0);
					if (intent1 == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound the download starts directly; otherwise a
					// DOWNLOAD intent starts the service with the same auto-play PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, true, intent1);
					} else {
						intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
						intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", intent1);
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case GROUP_CACHE_DOWNLOAD:
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case GROUP_CACHE_DOWNLOAD_CANCEL:
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case GROUP_PLAYBACK:
		case GROUP_PLAYBACK_PLAY:
			playTrack(itemId);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case GROUP_PLAYBACK_PAUSE:
			if (audioService != null && currentPlaylist != null) {
				boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Pause and stop apply only when the service holds this playlist and the chosen
				// row is its current track.
				if (isSamePlaylist && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, Audio347129.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case GROUP_PLAYBACK_STOP:
			if (audioService != null && currentPlaylist != null) {
				boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (isSamePlaylist && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, Audio347129.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case GROUP_PLAYBACK_SEEK_TO_START:
			if (audioService != null && currentPlaylist != null) {
				boolean commitItems = false;
				boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// On the current track the service seeks to 0 and the cached progress is reset; on
				// other rows only the cached progress is reset, and the list redraws in both
				// cases.
				if (isSamePlaylist && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
					}
					commitItems = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
					commitItems = true;
				}
				if (commitItems) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case GROUP_PLAYBACK_CLEAR_CACHE:
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null) {
					// With the cache service bound the cache is deleted directly; otherwise a
					// DELETE intent starts the service to do it.
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
					} else {
						intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		case GROUP_TRACK_INFO:
			if (currentPlaylist != null) {
				AudioItem item1 = currentPlaylist.getItem(itemId);
				if (item1 != null) {
					item1.type.isLiveStream();
					// Storing the item and showing progress dialog 3 is enough, because
					// onPrepareDialog starts the fetch for trackInfoItem.
					trackInfoItem = item1;
					showDialog(3);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Needs the storage permission. If missing, a rationale dialog is shown when the system
	 * suggests one before requesting, otherwise it is requested directly with the group id as
	 * request code, and onRequestPermissionsResult continues. With the permission, the group maps
	 * to a RingtoneManager type and the pending pair is cleared.
	 */
	private void setTrackAs(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Explain the request if the user denied it before without choosing "Never ask again".
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio347129.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selection) {
						switch (selection) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio347129.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // Cancel action
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
					}
				}, new DialogInterface.OnCancelListener () {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		switch (type) {
		case GROUP_RINGTONE: // Ringtone
			startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case GROUP_NOTIFICATION: // Notification
			startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case GROUP_ALARM: // Alarm
			startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the dialog state under the keys onCreate reads; the description scroll offset is
	 * captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
}
