/*
 * Shows a playlist of audio tracks with a music-control bar and drives playback through a bound
 * AudioService. Commands go to the service as start-service intents, while position, state and the
 * current item are read from it directly. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded and expanded by the playlist-manager service, whose
 * results arrive by local broadcast and are then synced into the service's copy.
 * AudioServiceReceiver turns the service's broadcasts into seek-bar, title, play/pause and blink
 * updates. Binding and receiver registration happen in onStart and are undone in onStop, so the
 * fields tied to the service only hold live values between those two calls. Track context menus
 * set a track as ringtone, notification or alarm sound after permission steps, share it, cache it,
 * or show a track-info dialog that background tasks fill in.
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
import android.text.format.DateUtils;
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

public class Audio347123 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * One instance shared by every instance of this activity; isParentReachable asks it whether
	 * the parent activity can be reached under the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no station. It is passed as it is to AppConfig.getAppName.
	 */
	int stationId = -1;
	/**
	 * Last swatch colour passed to onToolbarSwatchReady and used as the music-control background;
	 * a swatch of -1 is ignored, so the earlier value stays.
	 */
	private int toolbarColor;
	/**
	 * Ringtone type waiting on a permission step (1 ringtone, 2 notification sound, 3 alarm), or
	 * -1 when nothing waits. It is also used as the permission request code, which lets
	 * onRequestPermissionsResult tell which sound to set.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position the pending ringtone request applies to; it is reset to -1 together with
	 * pendingRequestCode whenever the request completes, is refused or is cancelled.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Text last given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * Created on first use by showToast and then reused, so a new message updates this toast
	 * rather than making another.
	 */
	private Toast toast = null;
	/**
	 * Tint for the main controls and texts; applyThemeColors replaces the starting value once a
	 * theme colour is known.
	 */
	private int primaryColor = -536870913;
	/**
	 * Dimmed tint for the shuffle and repeat indicators when they are off; derived from
	 * primaryColor in applyThemeColors.
	 */
	private int secondaryColor = -536870913;
	// Playback service
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and the next onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call that has not connected yet, so onStart does not bind a second time
	 * and onStop still unbinds it.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. While it is null, the cache menu actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	/**
	 * Each receiver is non-null only while it is registered: created and registered in onStart,
	 * unregistered and cleared in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's scroll view. It is captured in onSaveInstanceState
	 * and reapplied in onPrepareDialog, so the text keeps its place across rotation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed dialog 2. A null or empty string hides its heading, divider and
	 * text, and all of them survive recreation through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Task for getting track info
	AudioItem pendingItem;
	/**
	 * Fetch task in flight, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	// Used in both the main thread and the track info task
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a list that the playlist manager loads and expands. It
	 * gates saving the playlist in onStop and resuming ads in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit autoPlayTrack is set, track 0 is played once both the playlist and
	 * the service are available; it is cleared once that is handled.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the system retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainedInstance;
	// Playlist
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It is null before the options menu exists and when no refresh action
	 * is wanted.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh spinner was requested before the menu existed; onCreateOptionsMenu shows
	 * it then. It is also saved so the spinner comes back after recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is visible. onPrepareDialog fills the dialog only when this is true, and
	 * its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on first creation. It is
	 * played, then reset to -1, once both playlist and service are available.
	 */
	private int autoPlayTrack = -1;
	// Music controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private AudioCacheApi cacheLoader;
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareItem = true;
	// Toggled while the player is paused
	private boolean blinkVisible = false;
	/**
	 * Adopts the bound service, refreshes the controls and reconciles the two playlists. It keeps
	 * the service's copy when both describe the same list, and otherwise gives the service the
	 * activity's list. It then carries out any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's reference and is checked for null below before
			// it is used.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerControls();
			// onStop stops the blink, so it is started again here if the service is already paused
			// on this playlist.
			if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Sync with the audio service's version of the playlist
			if (playlist != null && audioService != null) {
				Playlist temp = audioService.getPlaylist();
				if (temp != null && temp.size() != 0) {
					// The service's instance carries the current index and playback state, so it
					// replaces the activity's copy and the adapter is pointed at it.
					if (playlist.isSamePlaylist(temp)) {
						// Use the service's instance since it has the current playback state
						playlist = temp;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(temp);
						}
					}
				} else {
					// Sync service with current playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track from the launch intent takes priority over the pending
				// play-from-start. Both are cleared here so that a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The icons are drawn from the saved preferences, which setShuffleMode and
			// setRepeatMode keep up to date.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	/**
	 * On connection, the cache service is switched to the shared cache file and asked to load this
	 * activity's own cache file. On disconnection, the cache loader is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoad("Audio347123_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	/**
	 * Each tick shows or hides the current-time view in turn. It is started when playback pauses
	 * on this playlist, and stopBlinking halts it and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and time text, with a position of -1 shown as
	 * 0:00. It reposts itself after one second only while the service is playing, so it stops by
	 * itself on pause or stop; refreshPlayerControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * An untitled item falls back to its url. For a titled item, non-empty album, artist and
	 * year are joined in brackets, and a shareable url is appended. For example, "Song" with
	 * album "A" and year "Y" gives "Song (A, Y)", wrapped in the listening_to text. A null item
	 * yields "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			String trackName = item.title;
			if (trackName == null || trackName.length() <= 0) {
				String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					title = item.uri;
				}
			} else {
				title = item.title;
				String album = item.album;
				String trackTitle = item.artist;
				// These locals hold the artist and the year, in that order, after the album.
				String genre = item.year;
				boolean albumGood = (album != null && album.length() > 0);
				boolean trackTitleGood = (trackTitle != null && trackTitle.length() > 0);
				boolean genreGood = (genre != null && genre.length() > 0);
				if (albumGood || trackTitleGood || genreGood) {
					title += " (";
					if (albumGood) {
						title += album;
						if (trackTitleGood) {
							title += ", " + trackTitle;
						}
						if (genreGood) {
							title += ", " + genre;
						}
					} else if (trackTitleGood) {
						title += trackTitle;
						if (genreGood) {
							title += ", " + genre;
						}
					} else if (genreGood) {
						title += genre;
					}
					title += ")";
				}
				// A shareable item always ends with its url, placed after the brackets and
				// separated by a space.
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}
		// The empty result stays unwrapped, so callers can test for "" and fall back to the app
		// name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Asks for storage permission before setting a sound. With a rationale it shows a confirm
	 * dialog first; otherwise it requests the permission with ringtoneType as the request code; if
	 * permission is already granted it sets the sound at once. Only the direct path clears the
	 * pending fields here, because the other two paths need them in onRequestPermissionsResult.
	 */
	private void setAsTrackRingtone(final int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the response is
				// delivered to onRequestPermissionsResult()
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio347123.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, and any other button, drops the pending request
										// so a later permission result does nothing.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			}
			// No explanation needed, we can request the permission
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			return;
		}
		// Permission has already been granted
		switch (ringtoneType) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Clears the pending fetch at once, then does the dialog work on the main thread. It removes
	 * the progress dialog (id 3), fills the track-info strings from the item and any station info,
	 * and shows dialog 2.
	 */
	private void showTrackInfoDialog(AudioItem item, ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;
		final AudioItem trackItem = item;
		final ShoutcastInfo info = shoutcastInfo;
		// Posted to the main handler because this method is called from fetch-task listeners and
		// from the failed-asset path.
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// With station info, the current song goes under the track title after a blank
					// line, e.g. "Station", blank line, "Song". The listener counts and the
					// bitrate fill the station section.
					if (info != null && info != ShoutcastInfo.empty()) {
						String title;
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = trackItem.title + newLine + newLine + info.getSongTitle();
						} else {
							title = trackItem.title;
						}
						trackInfoTitle = title;
						// A nonzero status selects the online text; zero selects offline.
						String text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = text;
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those sections stay
					// hidden in dialogs built by this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(trackItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL resets
	 * the drawable and tints it with the dimmed colour, and so does any other mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and the service's list, saves it under PLAYLIST_MODE
	 * and shows the message if there is one. The getters later read the preference, so it is the
	 * value the rest of the class follows.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// When both sides hold the same order, for instance one shared instance that was just
			// shuffled above, the service copy is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getSavedShuffleMode call, for instance
				// on the next indicator tap, already sees the new mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the primary
	 * colour, and ALL_TRACKS shows the plain icon in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator, saves the mode
	 * under REPEAT_MODE with a synchronous commit, and shows the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only while playing and while the service plays this activity's playlist;
	 * otherwise play shows. The two buttons are looked up lazily if they are still null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when there is no cache service or no file name; otherwise it checks whether the file
	 * exists at the cache service's path for that name.
	 */
	private boolean isCachedFileThere(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachePath(filename)).exists();
	}

	/**
	 * False for a null url or for the url that last failed its metadata fetch, which suppresses a
	 * repeat fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's playing position. If the
	 * service list differs from the current one, the method carries on only when that list is the
	 * same as newPlaylist. In that case it takes the service's current index, checks that this
	 * index really holds the playing item, and otherwise looks the item up in newPlaylist by item
	 * and then by uri.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist temp = audioService.getPlaylist();
			if (temp != null) {
				Playlist.prepareForMerge();
				if (!temp.isEqualTo(playlist)) {
					if (!temp.isSamePlaylist(newPlaylist)) {
						// The service is on an unrelated list, so it is left untouched and nothing
						// is handed over.
						return;
					}
					int trackIndex = temp.getCurrentIndex();
					// Verify that the service is playing what we think it is
					if (trackIndex == -1 || !AudioItem.isSameTrack(temp.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one that cannot be found in the new list, leaves the new
					// list's own current index in place.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied even when the two lists are equal, so row
				// indicators reflect the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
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

	/**
	 * A colour of -1 means the primary colour is taken from the toolbar theme's text colour; when
	 * no toolbar theme is found, primaryColor keeps its value. The secondary colour is the primary
	 * dimmed by that theme, or equal to it without one. Controls and times use the primary, and
	 * the shuffle and repeat indicators use the secondary.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, themeResId), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Request 50 comes from the write-settings screen opened by requestWriteSettingsThenSet. If
	 * the permission was granted and a request is pending, the flow goes on to the
	 * storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsTrackRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Dialog 2 is the track-info dialog around trackInfoView, and both of its exits clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while track information
	 * is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(Audio347123.this).inflate(R.layout.audio_track_info, null);
			Dialog alert = new android.support.v7.app.AlertDialog.Builder(Audio347123.this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					}).create();
			return alert;
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(Audio347123.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// the next showDialog(3) builds a new one and onPrepareDialog starts a new
					// fetch.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Dialog 2 is filled from the saved track-info strings. For dialog 3, the fetch is started
	 * here, so a progress dialog that the system shows again after recreation begins a fresh fetch
	 * from the restored pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Each section (artist, album, year, station info, description) is shown with its
			// heading and divider only when its text is non-empty, and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View header1 = trackInfoView.findViewById(R.id.artist_heading);
				View header2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header1 != null) {
						header1.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header1 != null) {
						header1.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header1 = trackInfoView.findViewById(R.id.album_heading);
				header2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header1 != null) {
						header1.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header1 != null) {
						header1.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header1 = trackInfoView.findViewById(R.id.year_heading);
				header2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header1 != null) {
						header1.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header1 != null) {
						header1.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				header2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header1 != null) {
						header1.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header1 != null) {
						header1.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header1 = trackInfoView.findViewById(R.id.description_heading);
				header2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header1 != null) {
						header1.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out, since scrolling an unmeasured view would not move it.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header1 != null) {
						header1.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		case 3: {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream gets a station-metadata fetch unless its url is the one that
				// failed before, in which case the dialog opens without station info.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {

							@Override
							public void onResult(final ShoutcastInfo info) {
								showTrackInfoDialog(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Codes -1 and -3 keep the url, so its status is not asked for again.
								if (code == -1 || code == -3) {
									lastBadHtml = url;
								}
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						// Show the track info dialog without shoutcast info
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				} else {
					// Files and assets get a track-info task, but its result is not used: the
					// dialog shows only the item's title and description.
					pendingItem = item;
					// For non-live items the track info is ignored and the dialog shows no
					// station data.
					TrackInfoListener listener = new TrackInfoListener() {

						@Override
						public void onTrackInfo(final TrackInfo info) {
							showTrackInfoDialog(item, null);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						// Asset paths are resolved against the playlist folder, e.g. folder
						// "music" and uri "a.mp3" give "music/a.mp3"; with no folder, the uri is
						// used as it is.
						try {
							// Asset urls are relative to the playlist folder
							String url = item.uri;
							String subfolder = playlist != null ? playlist.folder : null;
							String assetPath;
							if (subfolder != null && !"".equals(subfolder)) {
								assetPath = subfolder + "/" + url;
							} else {
								assetPath = url;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the pending fetch is cleared and the basic dialog is
							// shown, so the progress dialog does not stay open.
							pendingTask = null;
							pendingItem = null;
							// Show generic track info
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(item, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Without an item nothing can be fetched, so the progress dialog is removed on the
				// next turn of the main loop.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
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
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String def = getString(R.string.Audio347123_activity_title);
		return def;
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

	/**
	 * Delegates to the shared themeHelper with the "material" theme name.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean result = themeHelper.isReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play gives the service the activity's playlist and sends a play intent with the current
	 * index and player type 0. Pause and stop send their actions. Previous and next go through the
	 * service only when it plays this playlist; otherwise they move the local cursor and redraw
	 * the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the index sent is 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between the two modes, starting from the saved
				// preference rather than the playlist field.
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
				// again, each with a toast.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Inflates and wires the music controls, sets up the list, restores saved dialog and refresh
	 * state, reads the launch extras on first creation, and then picks the playlist source. An
	 * expandable list is loaded through the playlist manager, a fixed list is built from resources
	 * at once, and if the manager is already busy the activity only waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio347123_activity_title);

		// Inflate the music controls
		ViewStub stub;
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady looks up.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean hasTrackInfo;
		// Restores what onSaveInstanceState wrote, including the dialog strings and the refresh
		// and expandable flags.
		if (savedInstanceState != null) {
			hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A fetch that was in flight counts as open track info, so the saved playlist is then
			// used regardless of its age.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasTrackInfo = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasTrackInfo = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on first creation, so recreation after rotation does not
		// start auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When isLoadingOrExpanding(this) returns false, the playlist is either loaded asynchronously from a
		// file, for lists that can be expanded, or built at once from the resource arrays.
		if (!Audio347123_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio347123_track_types, R.array.Audio347123_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Use the saved playlist regardless of age when restoring track info
				long maxAgeMs = !showingTrackInfo && !hasTrackInfo
						? DateUtils.DAY_IN_MILLIS : 0L;
				// Load playlist from file, downloading it again if the
				// cached file is stale
				Intent serviceIntent = new Intent("com.norbefen.djdangdut.Audio347123.PlaylistManager.action.LOAD",
						null, this, Audio347123_PlaylistManager.class);
				serviceIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME",
						"Audio347123_playlist.json");
				serviceIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
				startService(serviceIntent);
			} else {
				// A fixed list is built at once from the four resource arrays, with the saved
				// modes and the class name as its id, and then shown.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio347123/playlist_795908_547916_347123";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio347123_track_files,
						R.array.Audio347123_track_titles,
						R.array.Audio347123_track_descriptions,
						R.array.Audio347123_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistList();
			}
		} else {
			// While the manager is busy, the flags are worked out afresh only on first creation;
			// after recreation they come from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio347123_track_types, R.array.Audio347123_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show spinner
			if (Audio347123_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Set the device volume control with these widget buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the colours from the toolbar theme;
		// onToolbarSwatchReady may apply them again later.
		applyThemeColors(-1);

	}

	/**
	 * The share item is pinned as an action with an icon when showShareItem is set, and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any fetch and drops the service reference; unbinding itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	/**
	 * Share text comes from the service's now-playing text, unless that is empty or the no_track
	 * string, with the url appended for a shareable item. Without a service track it comes from
	 * the local current item. If both give nothing, the app name is used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle the action item selected
		boolean handled = false;
		switch (item.getItemId()) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before the list is rebuilt, so refreshPlaylistList can
			// scroll back to it.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			String buddyText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					buddyText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isShareable()) {
					if (buddyText.length() > 0) {
						buddyText += " ";
					}
					buddyText += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				buddyText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (buddyText.length() == 0) {
				buddyText = getString(R.string.listening_to,
					AppConfig.getAppName(this, stationId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, buddyText);
			startActivity(shareIntent);
			handled = true;
			break;

		// The shuffle items leave handled false, so the result is whatever the superclass returns.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Saves the list position and playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; any repeat mode
	 * other than the two named ones checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resumeAds();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the earlier value is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds to AudioService unless a binding exists or is under way, and registers the three
	 * receivers on the local broadcast manager. Each receiver is created only when null, so a
	 * second onStart without onStop does not register it twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.streamMode = PodcastPreferences.getPlayerType(this);
		// Bind to the playback service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; playbackConnection then
			// adopts it.
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Register the BroadcastReceivers
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
			filter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
			filter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
			filter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds and unregisters, and drops the cached title and seek-bar
	 * views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio347123_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregister the BroadcastReceivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again on next use, e.g. by setTrackTitle or
		// refreshPlayerControls.
		trackTitleView = null;
		seekBar = null;
		// The blink timer stops with the activity and starts again when the service reconnects.
		stopBlinking();
		hideRefreshProgress();
	}

	/**
	 * A real swatch repaints the music-control background. The theme value is passed on as a
	 * colour, so -1 makes the colours come from the toolbar theme again.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int theme) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(theme);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Codes 1 to 3 are the ringtone types used as request codes in setAsTrackRingtone. An empty
	 * result array means the request was cancelled. The pending fields are cleared after every
	 * code, including the ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, apply the saved modes, sync the service,
	 * redraw the list and icons, and hand the list to the service when that was decided
	 * beforehand. NOT_LOADED starts an expansion. An expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The decision is taken against the old playlist before it is replaced: it is true
				// only when a service exists and holds either no playlist or the same list.
				boolean autoPlay = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					autoPlay = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist temp = Audio347123_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// LOADED saves the list back at once; EXPANDED does not, because
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean autoPlay = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					autoPlay = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist temp = Audio347123_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.norbefen.djdangdut.Audio347123.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
					switch (errorCode) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns playback broadcasts into control updates. Broadcasts that arrive while the service
	 * plays another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore broadcasts about other playlists
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent
						.getStringExtra("com.norbefen.djdangdut.extra.STATE");
				intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(playbackState);
				switch (state) {
				// While preparing, the title comes from the service, pause is shown, the blink
				// stops and the time resets to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, the title is cleared unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so that the row indicators follow
				// playback.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Otherwise, when the service is stopped
				// and the title holds some other text, the title is cleared.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * A negative position is ignored.
	 */
	@Override
	public void onTrackClick(int position) {

		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id is the action and the item id is the track position, which
	 * onContextItemSelected relies on. Track info is offered only for a real item, and ringtone
	 * only on devices with a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			int menuItemId;
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menuItemId = R.string.audio_context_menu_track_info;
				menu.add(6, position, 0, menuItemId);
			} else {
				menuItemId = R.string.audio_context_menu_title;
				menu.setHeaderTitle(menuItemId);
			}
			if (ringtoneEnabled && hasPhoneRadio()) {
				menuItemId = R.string.audio_context_menu_ringtone;
				menu.add(1, position, 0, menuItemId);
			}
			if (notificationEnabled) {
				menuItemId = R.string.audio_context_menu_notification_sound;
				menu.add(2, position, 0, menuItemId);
			}
			if (alarmEnabled) {
				menuItemId = R.string.audio_context_menu_alarm_sound;
				menu.add(3, position, 0, menuItemId);
			}
			if (shareEnabled) {
				menuItemId = R.string.audio_context_menu_share;
				menu.add(4, position, 0, menuItemId);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track position and the group id carries the action, as set
		// up in onCreateTrackContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
		// Sets the item to fetch and shows dialog 3; onPrepareDialog then starts the fetch.
		case 6: {
			// Track info
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				if (item1 != null) {
					item1.type.isLiveStream();
					pendingItem = item1;
					showDialog(3);
				}
			}
			break;
		}

		case 1:
			// Ringtone
			if (!ringtoneEnabled) {
				break;
			}
			// From Android M on, write-settings permission is obtained first, and its result comes
			// back through onActivityResult; the storage-permission step follows in either case.
			if (canWriteSettings()) {
				setAsTrackRingtone(1, position);
			} else {
				requestWriteSettingsThenSet(1, position);
			}
			return true;

		case 2:
			// Notification sound
			if (!notificationEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setAsTrackRingtone(2, position);
			} else {
				requestWriteSettingsThenSet(2, position);
			}
			return true;

		case 3:
			// Alarm sound
			if (!alarmEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setAsTrackRingtone(3, position);
			} else {
				requestWriteSettingsThenSet(3, position);
			}
			return true;

		case 4: {
			// Share
			if (!shareEnabled) {
				break;
			}
			String text;
			Intent intent = null;
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				if (item1 != null) {
					text = buildNowPlayingText(item1);
					if (text.length() == 0) {
						text = getString(R.string.listening_to,
							AppConfig.getAppName(this, stationId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
				return true;
			}
			break;
		}

		// Builds a PendingIntent that plays this position, carrying the playlist id, the manager's
		// broadcast prefix, the title, and a nested pending load intent for the playlist file. It
		// hands this to the cache service, or to a DOWNLOAD intent with AUTOPLAY when the cache
		// service is not bound. Each PendingIntent gets a fresh request code from IdGenerator, so
		// intents differing only in extras are kept apart.
		case 11: {
			// Cache and play
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist downloadPlaylist = playlist;
					String statusMessage = trackItem.title;
					Intent serviceIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this,
							AudioService.class);
					serviceIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", position);
					serviceIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
					if (downloadPlaylist != null) {
						serviceIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID",
								downloadPlaylist.id);
					}
					serviceIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX",
							Audio347123_PlaylistManager.getBroadcastPrefix());
					if (statusMessage != null && !statusMessage.isEmpty()) {
						serviceIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", statusMessage);
					}
					Intent playlistLoadIntent = Audio347123_PlaylistManager.createLoadIntent(this,
							"Audio347123_playlist.json");
					serviceIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									playlistLoadIntent, 0));

					PendingIntent pending = PendingIntent.getService(this, requestCode,
							serviceIntent, 0);
					if (pending == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
					if (cacheService != null) {
						cacheService.startDownload(trackItem.uri, false, true, pending);
					} else {
						Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
						intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", pending);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		}

		// Starts a download without playback; live streams and items that cannot be downloaded are
		// skipped.
		case 12: {
			// Cache
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(trackItem.uri);
						return true;
					}
					Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", trackItem.uri);
					intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;
		}

		case 13: {
			// Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.uri);
					return true;
				}
			}
			break;
		}

		case 14:
		case 15:
			// Play
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when this row is the current track of the service's playlist.
		case 16: {
			// Pause
			if (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		}

		case 17: {
			// Stop
			if (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		}

		// The current track is sought to 0 and its saved progress cleared. For another row only
		// the saved cache progress is reset, which needs the cache service.
		case 18: {
			// Back to the beginning of the track
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
					}
					refresh = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(position), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}

		case 19: {
			// Delete from cache
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(trackItem.uri);
						return true;
					}
					Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", trackItem.uri);
					startService(intent);
					return true;
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}
		// Groups that break out of the switch, even after doing nothing, still count as handled.
		return true;
	}

	/**
	 * Reconciles cache flags and states with the files on disk and with what the service is
	 * playing, in the background; onPostExecute redraws the list when anything changed.
	 * doInBackground reads the activity's fields, so activity must be assigned before execute.
	 */
	final class CacheSyncTask
	extends AsyncTask<Object, Void, Object> {

		Audio347123 activity;

		@Override
		protected final Object doInBackground(Object... params) {

			boolean uiUpdateNeeded = false;
			Playlist items = activity.playlist;
			if (items != null && activity.cacheService != null) {

				// drop means caching is enabled, and load means automatic downloads are enabled.
				boolean drop = CachePreferences.isCacheEnabled();
				boolean load = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean servicePlayingMyPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingTrack = servicePlayingMyPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean playingStation = item.isSameTrack(playingTrack);

							// For a downloaded entry, a cached flag survives only while caching is
							// on and the file exists. A DOWNLOADED entry becomes cached under the
							// same test, or goes back to NONE. QUEUED entries are downloaded when
							// auto-download is on, and PLAYING or STREAMING entries that are not
							// the service's current track become STOPPED.
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem entry = activity.cacheService.getCacheItem(url);
								if (entry.cached) {
									if (!(drop && activity.isCachedFileThere(entry.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										uiUpdateNeeded = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (drop && activity.isCachedFileThere(entry.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									uiUpdateNeeded = true;
								}
								CacheItem.CacheState cacheState = entry.state;
								if (load && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!servicePlayingMyPlaylist || !playingStation)) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									uiUpdateNeeded = true;
								}
							}

							// The track being played gets STREAMING, PLAYING or PAUSED from the
							// service; when the service is neither playing nor paused, the state
							// is left as it is.
							if (servicePlayingMyPlaylist && playingStation) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(url, state);
								uiUpdateNeeded = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem entry = activity.cacheService.getCacheItem(url);
								if (entry.cached) {
									if (drop && activity.isCachedFileThere(entry.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								} else {
									if (entry.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (drop && activity.isCachedFileThere(entry.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								uiUpdateNeeded = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			Object result = new Boolean(uiUpdateNeeded);

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean drawNeeded = (Boolean) result;
			// A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && drawNeeded && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Needs mounted external storage and a valid position in the playlist. It refuses live
	 * streams, and refuses a ringtone on a device without a phone radio. Otherwise it starts
	 * SetRingtoneService with the item, the playlist folder and the type, and every failure ends
	 * in a toast.
	 */
	private void setTrackAsSound(int trackIndex, final int ringtoneType) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// There is no external storage to copy the sound to
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {

			if (playlist != null) {

				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Moves the local cursor first. The play intent is sent only when the adapter has an item at
	 * that index and a service exists. If the service is not bound yet, it binds with the same
	 * intent and returns, and the controls are refreshed when the connection arrives.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
		}
	}

	/**
	 * Keeps statusText in step with the view, even when the view cannot be found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Seeds the manager with an empty builder playlist that carries the saved modes and this class
	 * name as its id. It then sends EXPAND with the four resource-array ids and the file name,
	 * asks for the result to be saved, and shows the spinner until the EXPANDED or error broadcast
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.norbefen.djdangdut.Audio347123.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio347123_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio347123/playlist_795908_547916_347123";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();
		Audio347123_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio347123_track_files);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio347123_track_titles);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio347123_track_descriptions);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio347123_track_types);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347123_playlist.json");
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * list position. With a service present, it plays either autoPlayTrack or, if pending, track
	 * 0, but only when the service is stopped, or paused on another list.
	 */
	private void refreshPlaylistList() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio347123));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused on a different list;
				// a service paused on this list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE; the list position and playback state go to the
	 * activity's own getPreferences(0) file instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", 0);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. Without preferences it falls back to the
	 * playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The same as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
	 * state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds the same list as this activity.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as having a radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isTablet = (manager != null
				&& manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		return !isTablet;
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request for onCreateOptionsMenu to carry out.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// Shown once the options menu is created
			pending = true;
		}
		refreshInProgress = pending;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * When the service plays this playlist, it enables the seek bar, sets its maximum to the track
	 * duration, shows the position and total time, starts the once-a-second updater while playing,
	 * and installs the drag listener. Otherwise it disables the seek bar, resets the times and
	 * title to the no_track state, stops the blink and redraws the list.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces only a missing view, a missing title or the
					// no_track text, so error or broadcast text already shown stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while the service still plays this list;
				// the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static slot before the SAVE intent, so the
	 * manager saves this exact instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norbefen.djdangdut.Audio347123.PlaylistManager.action.SAVE", null, this,
				Audio347123_PlaylistManager.class);
		intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347123_playlist.json");
		Audio347123_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Needs currentTimeView; before that view is known, the blinker is not stopped here.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Records the pending request and explains the need. Confirming opens the system
	 * write-settings screen for this app with request code 50, which onActivityResult handles;
	 * declining or dismissing drops the request.
	 */
	private void requestWriteSettingsThenSet(final int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		// The result is delivered to onActivityResult()
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent
										= new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * The view is looked up lazily, and the text is dropped if the view is not in the layout.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The same lazy lookup as setCurrentTimeText, for the total-time view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
}
