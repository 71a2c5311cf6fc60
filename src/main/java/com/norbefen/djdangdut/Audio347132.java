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
import android.graphics.Color;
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
 * Acts as the list adapter's track-click and context-menu listener, and as the click listener for
 * every control-bar button, so all user input reaches this one object.
 */
public class Audio347132 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Rotation of the default display, captured at the end of onCreate; -1 until then.
	 */
	private int lastDisplayRotation = -1;

	/**
	 * Passed to AppConfig.getAppName when share text falls back to "listening to" plus the app
	 * name.
	 */
	int appNameId = -1;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private View infoDialogView;

	/**
	 * The playlist the list shows. Null until onCreate builds it from resources or a manager
	 * broadcast delivers one, so every handler checks for null first. onServiceConnected may swap
	 * in the service's own object when isSamePlaylist matches.
	 */
	private Playlist currentPlaylist;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; KEY_LAST_GOOD_HTML
	 * carries the value of lastBad7Html.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_GOOD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * The item whose details the progress dialog (id 3) is fetching. It is saved as a Parcelable,
	 * so a recreated activity shows the dialog again; it is cleared when the fetch ends or is
	 * cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running details fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set back to null once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The trackInfo fields hold what the details dialog (id 2) displays. The fetch listeners or
	 * setShoutcastTrackInfo fill them, and they are saved across recreation so the dialog can be
	 * rebuilt without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A stream uri equal to this value skips the metadata fetch in onPrepareDialog. It is
	 * volatile, so a write made on another thread by the fetch's error callback is seen by the
	 * main thread.
	 */
	volatile String lastBad7Html;
	/**
	 * True while the details dialog is up; set when it is shown and cleared by its OK button or by
	 * cancelling.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when a non-configuration instance is retained and reset in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Action group (1 ringtone, 2 notification, 3 alarm) of a set-as request waiting on a
	 * permission screen. It doubles as the runtime-permission request code, and -1 means nothing
	 * is pending.
	 */
	private int permissionRequestCode = -1;

	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressWhenActionReady;
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;

	/**
	 * Playlist index of the track that the pending set-as request applies to; -1 when none.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * When true, populateList or onServiceConnected plays track 0. onCreate sets it false, and
	 * each of those paths clears it after acting.
	 */
	private boolean autoPlayFirst;

	private ImageButton pauseButton;

	private ImageButton playButton;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private SeekBar seekBar;

	/**
	 * Cancelled and dropped in onStop so it cannot touch the list after the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;

	/**
	 * Vibrant swatch colour last applied to the control bar background.
	 */
	private int toolbarColor;

	/**
	 * ANDing white (0xFFFFFFFF) with 0xdfffffff keeps the RGB and lowers alpha to 0xdf, 223 of
	 * 255. applyThemeColor replaces both colours at the end of onCreate.
	 */
	private int highlightColor = Color.WHITE & 0xdfffffff; // 87% white
	private int dimColor = Color.WHITE & 0xdfffffff; // 87% white

	/**
	 * bindPending is true from bindService until onStop, which keeps onStart from binding twice
	 * while a connection is still on its way. serviceBound turns true in onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioService audioService;
	/**
	 * Set by mConnection when the cache service connects. While audioCacheService is null, cache
	 * actions are sent as intents instead of direct calls.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private AudioCacheApi cacheApi;

	/**
	 * Blink phase. Because it starts false, the first tick hides the time view and the second
	 * shows it again.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here run on the main
	 * thread, where dialogs can be changed.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time view while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the current time view between visible and invisible, and does nothing
		// while that view has not been looked up yet.
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Track index taken from the "AutoPlayTrack" launch extra, -1 meaning none. It is played once
	 * by onServiceConnected or populateList, whichever has both a playlist and a service first,
	 * and then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The menu item id carries the track position and the group id carries the action, which
	 * onContextItemSelected decodes. An invalid position or missing playlist adds nothing. A null
	 * item gets a generic header and no details entry, and the ringtone entry also needs a phone
	 * radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		Playlist playlist = currentPlaylist;

		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneOption && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (showNotificationOption) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (showAlarmOption) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (showShareOption) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Stores the first fully visible row, and with a playlist its playback state name and current
	 * index, in this activity's own preferences file. populateList reads "listIndex" back to
	 * restore the scroll.
	 */
	private void saveScrollState() {
		int listIndex;
		SharedPreferences prefsObj;
		SharedPreferences.Editor prefsEditor = null;

		if (layoutManager == null) {
			return;
		}

		listIndex = layoutManager
				.findFirstCompletelyVisibleItemPosition();

		// NO_POSITION comes back when no row is completely visible, for example in an empty list,
		// so 0 is stored instead.
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		prefsObj = getPreferences(MODE_PRIVATE);

		if (prefsObj != null) {
			prefsEditor = prefsObj.edit();
		}

		if (prefsEditor != null) {
			prefsEditor.putInt("listIndex", listIndex);

			if (currentPlaylist != null) {
				prefsEditor.putString("playerState",
						currentPlaylist.playbackState.name());

				prefsEditor.putInt("currentTrack",
						currentPlaylist.getCurrentIndex());
			}
			// commit writes synchronously, so the values are on disk before onPause or the refresh
			// action continues.
			prefsEditor.commit();
		}
	}

	/**
	 * Lowercasing "Audio" yields "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio347132_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
	 * permission was granted there and a request is pending, setAudioAs resumes it with the saved
	 * group and index; otherwise the pending request is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1
						&& pendingItemIndex != -1) {
					setAudioAs(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Handles the control bar. Transport buttons need a connected service and send it intents
	 * naming its own actions. The shuffle and repeat indicators cycle modes even without one.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
		case R.id.play: {
			if (audioService == null) {
				return;
			}

			// Starts at the playlist's current index, or 0 without a playlist; the service is
			// handed this screen's playlist first, so the index refers to it.
			int trackNumber = 0;

			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;

			Intent startIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass()
			);

			if (currentPlaylist != null) {
				trackNumber = currentPlaylist.getCurrentIndex();
			}

			startIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX",
					trackNumber);

			startIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

			startService(startIntent);

			buildEventName();
			getActivityTitleForAnalytics();
			break;
		}

		case R.id.pause: {
			if (audioService == null) {
				return;
			}

			Intent pauseIntent = new Intent(
					audioService.getPauseAction(), null, this,
					audioService.getClass()
			);

			startService(pauseIntent);
			break;
		}

		case R.id.stop: {
			if (audioService == null) {
				return;
			}

			Intent stopIntent = new Intent(
					audioService.getStopAction(), null, this,
					audioService.getClass()
			);

			startService(stopIntent);
			break;
		}

		// When the service is playing this playlist, the service steps back. Otherwise only the
		// local cursor moves and the list redraws, so the highlighted row changes without starting
		// playback.
		case R.id.prev: {
			if (isCurrentPlaylistActive()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass()
				);

				startService(prevIntent);
			} else if (currentPlaylist != null) {
				currentPlaylist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Mirrors the previous button, advancing the local cursor in MANUAL mode when the service
		// is not on this playlist.
		case R.id.next: {
			if (isCurrentPlaylistActive()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass()
				);

				startService(nextIntent);
			} else if (currentPlaylist != null) {
				currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each time.
		case R.id.indicator_repeat: {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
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
			break;
		}

		// Toggles between SEQUENTIAL and SHUFFLE; any other stored mode also switches to
		// SEQUENTIAL.
		case R.id.indicator_shuffle: {
			int messageId;

			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				messageId = R.string.audio_shuffle_is_on;
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				messageId = R.string.audio_shuffle_is_off;
			}

			setShuffleMode(shuffleMode,
					getString(messageId));
			break;
		}
		}
	}

	/**
	 * Records the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this app with request code 50, and onActivityResult picks the request up from
	 * there. Any other button or a cancel clears it.
	 */
	private void requestWriteSettings(final int itemId,
			final int itemIndex) {
		this.permissionRequestCode = itemId;
		this.pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						// showConfirmDialog passes the same listener to both buttons, so this
						// switch on the button value is what tells OK from Cancel.
						switch (button) {
						case Dialog.BUTTON_POSITIVE: {
							Uri uri;

							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);

							uri = Uri.parse("package:com.norbefen.djdangdut");

							intent.setData(uri);
							Audio347132.this.startActivityForResult(intent, 50);
							break;
						}

						case Dialog.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;

						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The group id chooses the action and the item id is the track position set in
	 * onCreateTrackContextMenu. Handled groups return true; an item id of -1 or an unknown group
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
		case 1: // RINGTONE
			if (showRingtoneOption) {
				// canWriteSettings is true below Android M. Otherwise the request waits for the
				// user to grant the permission, and onActivityResult resumes it.
				if (canWriteSettings()) {
					setAudioAs(1, id);
				} else {
					requestWriteSettings(1, id);
				}
			}
			break;

		case 2: // NOTIFICATION SOUND
			if (showNotificationOption) {
				if (canWriteSettings()) {
					setAudioAs(2, id);
				} else {
					requestWriteSettings(2, id);
				}
			}
			break;

		case 3: // ALARM SOUND
			if (showAlarmOption) {
				if (canWriteSettings()) {
					setAudioAs(3, id);
				} else {
					requestWriteSettings(3, id);
				}
			}
			break;

		case 4: // SHARE
			if (!showShareOption) {
				break;
			}

			Intent shareIntent = null;

			if (currentPlaylist != null) {
				AudioItem item2 = currentPlaylist
						.getItem(id);

				if (item2 != null) {
					String titleText = getNowPlayingText(item2);

					// getNowPlayingText returns an empty string only for an item with neither
					// title nor uri; the share text then names the app instead.
					if (titleText.length() == 0) {
						titleText = this.getString(R.string.listening_to,
								AppConfig.getAppName(this, appNameId));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			break;

		case 6: // TRACK INFO
			if (currentPlaylist != null) {
				AudioItem item2 = currentPlaylist.getItem(id);

				if (item2 != null) {
					item2.type.isLiveStream();

					gettingTrackInfo = item2;
					// The progress dialog's onPrepareDialog reads gettingTrackInfo and starts the
					// matching fetch, so the field must be set before showDialog(3).
					showDialog(3);
				}
			}
			break;

		// Builds a PendingIntent for the audio service's play action that carries the track index,
		// playlist id, manager prefix, title, and a second PendingIntent that reloads the saved
		// playlist. It is handed to the cache service with the download request.
		case 11: // DOWNLOAD AND PLAY
			if (currentPlaylist != null) {
				PendingIntent autoPlayIntent;
				AudioItem item2 = currentPlaylist
						.getItem(id);

				if (item2 != null) {
					// Items that are not downloadable, and live streams, are skipped without a
					// message.
					if (!item2.isDownloadable()) {
						break;
					}

					if (item2.type.isLiveStream()) {
						break;
					}

					// Each PendingIntent gets its own request code. With flags 0, Android returns
					// an existing PendingIntent for an equal intent and the same code, so reusing
					// a code would keep an older intent's extras.
					int requestCode = IdGenerator.next();
					Playlist playlist = currentPlaylist;
					String title = item2.title;

					Intent intent = new Intent(
							"com.norbefen.djdangdut.audio.action.PLAY",
							null, this, AudioService.class
					);

					intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX",
							id);

					intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						intent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID",
								playlist.id);
					}

					intent.putExtra(
							"com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX",
							Audio347132_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.norbefen.djdangdut.extra.TITLE", title);
					}

					Intent loadIntent = Audio347132_PlaylistManager.createLoadIntent(this,
							"Audio347132_playlist.json");

					intent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					autoPlayIntent = PendingIntent
							.getService(this, requestCode, intent, 0);

					// Without a PendingIntent nothing is downloaded; the selection still counts as
					// handled.
					if (autoPlayIntent == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
						return true;
					}

					// A bound cache service is called directly. Otherwise the same request goes to
					// AudioCacheService as a DOWNLOAD intent with the autoplay extras.
					if (audioCacheService != null) {
						audioCacheService.startDownload(
								item2.uri, false, true,
								autoPlayIntent);
					} else {
						Intent cacheIntent = new Intent(
								"com.norbefen.djdangdut.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
						);

						cacheIntent
								.putExtra(
										"com.norbefen.djdangdut.extra.FROM_URI",
										item2.uri);

						cacheIntent
								.putExtra(
										"com.norbefen.djdangdut.extra.AUTOPLAY",
										true);

						cacheIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT",
								autoPlayIntent);

						startService(cacheIntent);
					}

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		// Same checks as download-and-play, but the download carries no autoplay request.
		case 12: // DOWNLOAD
			if (currentPlaylist != null) {
				AudioItem item2 = currentPlaylist
						.getItem(id);

				if (item2 != null) {
					if (!item2.isDownloadable()) {
						break;
					}

					if (item2.type.isLiveStream()) {
						break;
					}

					if (audioCacheService != null) {
						audioCacheService.downloadFile(item2.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.norbefen.djdangdut.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
						);

						cacheIntent
								.putExtra(
										"com.norbefen.djdangdut.extra.FROM_URI",
										item2.uri);

						cacheIntent
								.putExtra(
										"com.norbefen.djdangdut.extra.AUTOPLAY",
										false);

						startService(cacheIntent);
					}
				}
			}
			break;

		// Cancelling a download needs a bound cache service; without one the selection is ignored.
		case 13:
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem item2 = currentPlaylist
						.getItem(id);

				if (item2 != null) {
					audioCacheService.cancelDownload(item2.uri);
				}
			}
			break;

		// Pause, stop and rewind act only on the row that is the service's current track on this
		// same playlist, so pausing any other row does nothing.
		case 16: // PAUSE
			if (audioService != null && currentPlaylist != null) {
				boolean isCurrentTrack;

				isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(id);

				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()
					);
					startService(intent);
				}
			}
			break;

		case 15: // PLAY
		case 14: // PLAY
			this.playTrack(id);

			buildEventName();
			getActivityTitleForAnalytics();
			break;

		case 17: // STOP
			if (audioService != null && currentPlaylist != null) {
				boolean isCurrentTrack;

				isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(id);

				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()
					);

					startService(intent);
				}
			}
			break;

		// On the current track the service seeks to 0 and the cache's saved progress is reset. On
		// any other track only the saved progress is reset, and only with a bound cache service.
		// The list redraws only if something changed.
		case 18: // REWIND
			if (audioService != null && currentPlaylist != null) {
				boolean isCurrentTrack;
				boolean refresh = false;

				isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(id);

				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								currentPlaylist.getUri(id), 0);
					}

					refresh = true;

				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(
							currentPlaylist.getUri(id), 0);

					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached copy of the track, directly or through a DELETE intent when the cache
		// service is not bound.
		case 19: // REMOVE
			if (currentPlaylist != null) {
				AudioItem item2 = currentPlaylist
						.getItem(id);

				if (item2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(item2.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.norbefen.djdangdut.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
						);

						deleteIntent
								.putExtra(
										"com.norbefen.djdangdut.extra.FROM_URI",
										item2.uri);

						startService(deleteIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Wires the controls, restores saved state, and then chooses where the playlist comes from. If
	 * the manager is idle, an expandable playlist is loaded through the manager and arrives later
	 * as a broadcast, while a fixed one is built from resource arrays at once. If the manager is
	 * already busy, its broadcast is awaited and the refresh progress shows while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean restoreTrackInfoDialog = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio347132_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {

			viewStub.setLayoutResource(R.layout.music_controls);

			// NO_ID keeps whatever id the inflated root has in its own layout instead of giving it
			// one from the stub.
			viewStub.setInflatedId(View.NO_ID);

			View inflated = viewStub.inflate();

			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The list's size does not depend on its content, so adapter changes do not trigger a full
		// relayout of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		String seekHtml = null;

		// A details dialog or fetch that was in progress sets restoreTrackInfoDialog, which later
		// makes the playlist load use a maximum age of 0.
		if (savedInstanceState != null) {
			restoreTrackInfoDialog = savedInstanceState
					.getBoolean(KEY_SHOWING_TRACK_INFO);

			showingTrackInfo = restoreTrackInfoDialog;

			seekHtml = savedInstanceState.getString(KEY_LAST_GOOD_HTML);

			lastBad7Html = seekHtml;

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

			if (gettingTrackInfo != null) {
				restoreTrackInfoDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

			// Puts the saved status text back on the title view straight away, before any service
			// connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenActionReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = this.getIntent();

		// The autoplay extra is read only on a fresh launch, so recreating after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// isLoading is false when the manager is idle, so this instance starts the work itself.
		if (Audio347132_PlaylistManager.isLoading(this) == false) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio347132_track_types,
					R.array.Audio347132_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;

				// 1000 * 24 * 60 * 60 is 86,400,000 ms, one day, well inside int range before
				// widening to long. It is sent as the playlist's maximum age.
				long expirationTime = 1000 * 24 * 60 * 60;

				if (showingTrackInfo || restoreTrackInfoDialog) {
					expirationTime = 0;
				}

				Intent loadIntent = new Intent(
						"com.norbefen.djdangdut.Audio347132.PlaylistManager.action.LOAD",
						null, this, Audio347132_PlaylistManager.class
				);

				loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME",
						"Audio347132_playlist.json");

				loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS",
						expirationTime);

				this.startService(loadIntent);
			} else {
				// Fixed playlist: built synchronously from four parallel resource arrays, with the
				// current shuffle and repeat modes and the class name as id, the same id
				// expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio347132/playlist_795908_547916_347132";

				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						R.array.Audio347132_track_files,
						R.array.Audio347132_track_titles,
						R.array.Audio347132_track_descriptions,
						R.array.Audio347132_track_types);

				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.playlistId = getClass().getName();

				currentPlaylist = trackExpander.build();

				populateList();
			}
		} else {
			// The manager is already working. On a fresh create the flags are computed here; after
			// recreation the saved flags stand.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio347132_track_types,
						R.array.Audio347132_track_files);

				needRefreshAction = playlistIsExpandable;
			}

			if (Audio347132_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		AdManager.loadAds();

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the colour from the toolbar theme instead of a swatch.
		applyThemeColor(-1);
	}

	/**
	 * Id 2 is the details dialog. Its inflated view is kept in infoDialogView so onPrepareDialog
	 * can fill it each time. Id 3 is the indeterminate progress dialog shown while details are
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);

			infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, but only
			// while a task is running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						gettingTrackInfo = null;
						Audio347132.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Shows share as an action button when enabled and removes the refresh item for non-expandable
	 * playlists. setShowAsAction(2) is the value of MenuItem.SHOW_AS_ACTION_ALWAYS.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(2);

				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem must be set before startRefreshProgress can expand it. A refresh started
		// before the menu existed set progressWhenActionReady, and the progress starts here
		// instead.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenActionReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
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
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Returns true for handled items and otherwise the superclass result. The shuffle items leave
	 * optionSelected false, so their result also comes from the superclass. toastMessage stays
	 * null here, so mode changes from the menu show no toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionSelected;
		String toastMessage;
		Intent shareIntent;

		optionSelected = false;
		toastMessage = null;

		switch (item.getItemId()) {
			// Shows the "no current track" toast whatever is playing.
			case R.id.goto_current_track: // GO TO CURRENT TRACK
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				optionSelected = true;

				break;
			}

			case R.id.share: // SHARE
			{
				String titleText = "";
				String titleText2;

				// Prefers the service's now-playing text, skipping the "no track" placeholder, and
				// appends the uri of a shareable item. Without a service track it uses the
				// playlist's current item, and with neither it falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					titleText2 = audioService.getNowPlayingText();

					if (titleText2 != null && titleText2.length() > 0
							&& titleText2.equals(getString(R.string.no_track)) == false) {

						titleText = getString(R.string.listening_to, titleText2);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null && item2.isShareable()) {
						if (titleText.length() > 0) {
							titleText += " ";
						}

						titleText += item2.uri;
					}

				} else if (currentPlaylist != null
						&& currentPlaylist.getCurrentIndex() != -1) {
					titleText = getNowPlayingText(currentPlaylist.getCurrentItem());
				}

				if (titleText.length() == 0) {
					titleText = this.getString(R.string.listening_to,
							AppConfig.getAppName(this, appNameId));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);

				startActivity(shareIntent);
				optionSelected = true;

				break;
			}

			case R.id.refresh: // REFRESH
			{
				// The scroll position is saved before expanding, so populateList can restore it
				// when the expanded playlist arrives.
				saveScrollState();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				optionSelected = true;

				break;
			}

			case R.id.repeat_mode_off: // REPEAT OFF
			{
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
					optionSelected = true;
				}

				break;
			}

			case R.id.repeat_mode_single: // REPEAT SINGLE
			{
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
					optionSelected = true;
				}

				break;
			}

			case R.id.repeat_mode_all: // REPEAT ALL
			{
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
					optionSelected = true;
				}

				break;
			}

			case R.id.shuffle_mode_on: // SHUFFLE ON
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);

				break;
			}

			case R.id.shuffle_mode_off: // SHUFFLE OFF
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);

				break;
			}

			case R.id.stop: // STOP
			{
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()
					);

					startService(stopIntent);
				}

				optionSelected = true;
				break;
			}
		}

		if (optionSelected) {
			return true;
		}

		boolean superSuccess = false;

		if (super.onOptionsItemSelected(item)) {
			superSuccess = true;
		}

		return superSuccess;
	}

	/**
	 * Saves the scroll state on every pause, so it is current whenever populateList next reads it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveScrollState();

		retainingInstance = false;
	}

	/**
	 * Id 3 starts the details fetch for gettingTrackInfo, and id 2 fills the details dialog from
	 * the trackInfo fields; any other id returns after the superclass.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		final AudioItem item;

		super.onPrepareDialog(id, dialog);

		if (id != 2) {
			if (id != 3) {
				return;
			}

			// With no item to fetch (for example, recreated without one), the progress dialog is
			// removed in a posted runnable after this callback returns rather than inside it.
			item = gettingTrackInfo;

			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							Audio347132.this.removeDialog(3);
						}
					});
				}
				return;
			}

			// Live streams: stream metadata is fetched only when the uri differs from
			// lastBad7Html. A matching or null uri shows the details at once with empty metadata.
			if (item.type.isLiveStream()) {
				if (differsFromLastHtml(item.uri)) {
					gettingTrackInfo = item;

					MetadataFetchTask.Listener shoutcastListener = new MetadataFetchTask.Listener() {
						public void onResult(ShoutcastInfo info) {
							showTrackInfo(item, info);
						}

						public void onError(String url, int code) {
							// Codes -1 and -3 keep the uri, so its status is not asked for again.
							if (code == -1 || code == -3) {
								lastBad7Html = url;
							}
						}
					};

					// The task is stored so cancelling the progress dialog or onDestroy can stop
					// it.
					MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(shoutcastListener);
					trackInfoTask = shoutcastInfoTask;

					shoutcastInfoTask.execute(new String[]{item.uri});

					return;
				}

				showTrackInfo(item, ShoutcastInfo.empty());

				return;
			}

			gettingTrackInfo = item;

			TrackInfoListener listener = new TrackInfoListener() {
				public void onTrackInfo(TrackInfo info) {
					// The title stays the item's own; the tags give only artist, album and year.
					trackInfoTask = null;
					gettingTrackInfo = null;
					removeDialog(3);
					trackInfoTitle = item.title;
					trackInfoArtist = info.artist;
					trackInfoAlbum = info.album;
					trackInfoYear = info.year;
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			};

			// Tracks packed in the app's assets are read through an AssetFileDescriptor; any other
			// uri is handed to StreamInfoTask as a string.
			boolean isAsset = item.isAsset();

			if (isAsset) {
				AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
				trackInfoTask = assetInfoTask;

				try {
					String fileName = item.uri;
					// Asset files are opened relative to the playlist folder. For folder "music"
					// and uri "a.mp3" this opens "music/a.mp3"; a null or empty folder opens the
					// uri as given, as does a playlist that has not loaded yet.
					String path = currentPlaylist != null ? currentPlaylist.folder : null;

					if (path != null && !"".equals(path)) {
						fileName = path + "/" + fileName;
					}

					AssetFileDescriptor afd = getAssets().openFd(fileName);

					assetInfoTask.execute(new AssetFileDescriptor[] { afd });
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					gettingTrackInfo = null;

					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								Audio347132.this.showTrackInfo(item, null);
							}
						});
					}
				}
			} else {
				StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
				trackInfoTask = streamInfoTask;

				streamInfoTask.execute(new String[]{item.uri});
			}
		} else {

			// The dialog is filled only while showingTrackInfo is set and the view exists, so a
			// dialog restored without its data stays unchanged.
			if (showingTrackInfo == false || infoDialogView == null) {
				return;
			}

			TextView textView;
			String titleText;
			View artistHeadingVS;
			View artistDividerVS;
			TextView artistTV;
			View albumHeadingVS;
			View albumDividerVS;
			TextView albumTV;
			View yearHeadingVS;
			View yearDividerVS;
			TextView yearTV;
			View shoutcastHeadingVS;
			View shoutcastDividerVS;
			TextView shoutcastTV;

			textView = (TextView) infoDialogView.findViewById(R.id.title_text);

			if (textView != null) {
				titleText = trackInfoTitle;

				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.track_has_no_title);
				}

				textView.setText(titleText);
			}

			// Artist, album, year, stream status and description follow one pattern: heading,
			// divider and text show only when the value is non-empty, and a null or empty value
			// hides all three.
			artistHeadingVS = infoDialogView.findViewById(R.id.artist_heading);
			artistDividerVS = infoDialogView.findViewById(R.id.artist_line);

			artistTV = (TextView) infoDialogView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingVS != null) {
					artistHeadingVS.setVisibility(View.VISIBLE);
				}

				if (artistDividerVS != null) {
					artistDividerVS.setVisibility(View.VISIBLE);
				}

				if (artistTV != null) {
					artistTV.setText(trackInfoArtist);
					artistTV.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingVS != null) {
					artistHeadingVS.setVisibility(View.GONE);
				}

				if (artistDividerVS != null) {
					artistDividerVS.setVisibility(View.GONE);
				}

				if (artistTV != null) {
					artistTV.setVisibility(View.GONE);
				}
			}

			albumHeadingVS = infoDialogView.findViewById(R.id.album_heading);
			albumDividerVS = infoDialogView.findViewById(R.id.album_line);

			albumTV = (TextView) infoDialogView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingVS != null) {
					albumHeadingVS.setVisibility(View.VISIBLE);
				}

				if (albumDividerVS != null) {
					albumDividerVS.setVisibility(View.VISIBLE);
				}

				if (albumTV != null) {
					albumTV.setText(trackInfoAlbum);
					albumTV.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingVS != null) {
					albumHeadingVS.setVisibility(View.GONE);
				}

				if (albumDividerVS != null) {
					albumDividerVS.setVisibility(View.GONE);
				}

				if (albumTV != null) {
					albumTV.setVisibility(View.GONE);
				}
			}

			yearHeadingVS = infoDialogView.findViewById(R.id.year_heading);
			yearDividerVS = infoDialogView.findViewById(R.id.year_line);

			yearTV = (TextView) infoDialogView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingVS != null) {
					yearHeadingVS.setVisibility(View.VISIBLE);
				}

				if (yearDividerVS != null) {
					yearDividerVS.setVisibility(View.VISIBLE);
				}

				if (yearTV != null) {
					yearTV.setText(trackInfoYear);
					yearTV.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingVS != null) {
					yearHeadingVS.setVisibility(View.GONE);
				}

				if (yearDividerVS != null) {
					yearDividerVS.setVisibility(View.GONE);
				}

				if (yearTV != null) {
					yearTV.setVisibility(View.GONE);
				}
			}

			shoutcastHeadingVS = infoDialogView.findViewById(R.id.shoutcast_heading);
			shoutcastDividerVS = infoDialogView.findViewById(R.id.shoutcast_line);

			shoutcastTV = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingVS != null) {
					shoutcastHeadingVS.setVisibility(View.VISIBLE);
				}

				if (shoutcastDividerVS != null) {
					shoutcastDividerVS.setVisibility(View.VISIBLE);
				}

				if (shoutcastTV != null) {
					shoutcastTV.setText(trackInfoShoutcast);
					shoutcastTV.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingVS != null) {
					shoutcastHeadingVS.setVisibility(View.GONE);
				}

				if (shoutcastDividerVS != null) {
					shoutcastDividerVS.setVisibility(View.GONE);
				}

				if (shoutcastTV != null) {
					shoutcastTV.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingVS = infoDialogView.findViewById(R.id.description_heading);
			View descriptionDividerVS = infoDialogView.findViewById(R.id.description_line);

			TextView descriptionTV = (TextView) infoDialogView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingVS != null) {
					descriptionHeadingVS.setVisibility(View.VISIBLE);
				}

				if (descriptionDividerVS != null) {
					descriptionDividerVS.setVisibility(View.VISIBLE);
				}

				if (descriptionTV != null) {
					descriptionTV.setText(trackInfoDescription);
					descriptionTV.setVisibility(View.VISIBLE);

					// The saved scroll offset is posted, so it applies only after the dialog is
					// laid out and has content to scroll.
					final ScrollView scrollView2 = (ScrollView) infoDialogView.findViewById(R.id.scrollview);

					if (scrollView2 != null) {
						scrollView2.post(new Runnable() {
							public void run() {
								scrollView2.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingVS != null) {
					descriptionHeadingVS.setVisibility(View.GONE);
				}

				if (descriptionDividerVS != null) {
					descriptionDividerVS.setVisibility(View.GONE);
				}

				if (descriptionTV != null) {
					descriptionTV.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu items that match the stored modes each time the menu
	 * opens; ONE_TRACK and ALL_TRACKS pick their own items and anything else picks repeat-off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuGroup = menu.findItem(R.id.shuffle_mode);

		if (menuGroup != null) {
			int id;
			SubMenu subMenu = menuGroup.getSubMenu();

			if (subMenu != null) {
				id = 0;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				MenuItem item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuGroup = menu.findItem(R.id.repeat_mode);

		if (menuGroup != null) {
			int id;
			SubMenu subMenu = menuGroup.getSubMenu();

			if (subMenu != null) {
				id = R.id.repeat_mode_off;

				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the group numbers setAudioAs used. A grant starts the matching
	 * ringtone type for pendingItemIndex. The pending request is cleared afterwards whatever the
	 * outcome, for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Ads resume on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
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

	/**
	 * Before saving, reads the current scroll offset of an open details dialog, so onPrepareDialog
	 * can scroll back to it after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}

		outState.putString(KEY_LAST_GOOD_HTML, lastBad7Html);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
				progressWhenActionReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service unless a bind is live or pending, and registers the three local
	 * receivers only if absent. refreshPlayerUi then runs with the service reference held at that
	 * moment; onServiceConnected refreshes again once the binding completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && bindPending == false) {
			bindPending = true;

			// The bind intent uses the START action and player type 0, the same player type the
			// play intents send.
			Intent intent = new Intent(
					"com.norbefen.djdangdut.audio.action.START", null, this,
					AudioService.class
			);
			intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.norbefen.djdangdut.broadcast.STATE_CHANGED"
			);

			filter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
			filter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
			filter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET"
			);

			filter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);

			filter.addAction("com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving.
		if (playlistIsExpandable &&
				Audio347132_PlaylistManager.isSaving(this) == false) {
			requestSavePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whether the connection completed or is still pending, so onStart can bind again.
		if (serviceBound || bindPending) {
			this.unbindService(this.playerConnection);
			serviceBound = false;
			bindPending = false;
		}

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

		// Dropping seekBar also ends the progress loop, because progressUpdater returns when
		// seekBar is null; setTrackTitle looks trackTitleView up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	/**
	 * -1 means no vibrant swatch, so the control bar keeps its background. The light swatch goes
	 * to applyThemeColor either way, and a light swatch of -1 makes it fall back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchRgb, int lightVibrantSwatchRgb) {
		int defBackColor;
		LinearLayout position;

		defBackColor = -1;

		if (vibrantSwatchRgb != defBackColor) {
			toolbarColor = vibrantSwatchRgb;

			position = (LinearLayout) findViewById(R.id.music_controls);

			if (position != null) {
				position.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(lightVibrantSwatchRgb);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
		return;
	}

	/**
	 * True unless a TelephonyManager reports PHONE_TYPE_NONE; when no TelephonyManager is
	 * returned, the device counts as having a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean retval = true;

		if (phone != null) {
			if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				retval = false;
			}
		}

		return retval;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Below Android M the write-settings check always passes.
	 */
	private boolean canWriteSettings() {
		boolean isAble = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isAble = Settings.System.canWrite(this);
		}

		return isAble;
	}

	/**
	 * Second stage of a set-as request: storage permission. If it is missing, the user either sees
	 * a rationale first or is asked directly, and the answer arrives in onRequestPermissionsResult
	 * with the group number as request code. If it is held, the ringtone service starts now and
	 * the pending request is cleared.
	 */
	private void setAudioAs(int type, int itemIndex) {
		permissionRequestCode = type;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio347132.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;

								case Dialog.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									pendingItemIndex = -1;
									break;

								default:
									permissionRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
			case 1:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the track
	 * is not a live stream, and a ringtone request runs on a device with a phone. The first
	 * failure shows its own toast; otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void startSetRingtone(int itemIdx, int type) {
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (currentPlaylist != null) {
				AudioItem item = null;

				if (currentPlaylist.isValidIndex(itemIdx)) {
					item = currentPlaylist.getItem(itemIdx);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager types, which are the only ones passed here.
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG);
						toast.show();

					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", item);

						intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);

						intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Both buttons share onAccept, and onCancel covers back and outside taps, so callers must
	 * clear pending state on every path except OK.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onAccept,
			DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onAccept)
				.setNegativeButton(android.R.string.cancel, onAccept)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * The manager takes the playlist through a static setter, so it has to be set before the SAVE
	 * intent, which carries only the file name.
	 */
	private void requestSavePlaylist() {
		Intent prevIntent = new Intent(
				"com.norbefen.djdangdut.Audio347132.PlaylistManager.action.SAVE",
				null, this, Audio347132_PlaylistManager.class
		);

		prevIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME",
				"Audio347132_playlist.json");

		Audio347132_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(prevIntent);
	}

	/**
	 * Hands the manager a playlist shell built from path, modes and the class-name id. The intent
	 * names the resource arrays to expand it from and asks for a save afterwards. The result comes
	 * back as PLAYLIST_EXPANDED or ERROR, and the refresh progress starts at once.
	 */
	private void expandPlaylist() {
		Intent refreshIntent = new Intent(
				"com.norbefen.djdangdut.Audio347132.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio347132_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio347132/playlist_795908_547916_347132";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		Audio347132_PlaylistManager.setCurrentPlaylist(expander.build());

		refreshIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio347132_track_files);

		refreshIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio347132_track_titles);

		refreshIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio347132_track_descriptions);

		refreshIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio347132_track_types);

		refreshIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME",
				"Audio347132_playlist.json");

		refreshIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(refreshIntent);
		startRefreshProgress();
	}

	/**
	 * Without a menu item yet, the progress is remembered in progressWhenActionReady and started
	 * by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean started = false;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			started = true;
		}

		progressWhenActionReady = !started;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenActionReady = false;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll row. Auto-play happens only when a playlist and a service are both present and the
	 * service is stopped, or paused on another playlist.
	 */
	private void populateList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio347132);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (pAdapter != null) {
				pAdapter.setPlaylist(currentPlaylist);
			}
		}

		SharedPreferences prefs;

		prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}

		if (currentPlaylist == null) {
			return;
		}

		// Without a service, auto-play is left to onServiceConnected, which checks the same flags.
		if (audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean playlistMatches = false;

			playlistMatches = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistMatches)) {

				playTrack(autoPlayTrack);
			}

			// A requested track is consumed after one attempt, even when the service was busy and
			// nothing played.
			autoPlayTrack = -1;
		} else if (autoPlayFirst) {
			boolean playlistMatches = false;

			playlistMatches = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistMatches)) {

				playTrack(0);
			}
		} else {
			return;
		}

		autoPlayFirst = false;
	}

	/**
	 * Reconciles cache records with the files on disk and with playback, off the main thread, and
	 * returns whether the list needs redrawing. A downloaded item flagged as cached loses its flag
	 * if the file is gone or auto-caching is off. A DOWNLOADED item without the flag gets it when
	 * the file exists, and is reset to NONE otherwise.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio347132 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = activity.currentPlaylist;

			boolean redraw = false;

			if (playlist != null
					&& activity.audioCacheService != null) {

				// When the service plays another playlist, AudioItem.empty() is the comparison
				// item, and playlistIsCurrent stays false.
				AudioItem currentItem = null;
				boolean playlistIsCurrent = false;
				AudioService service = activity.audioService;
				boolean autoCache = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (service != null) {
					playlistIsCurrent = activity.currentPlaylist.isSamePlaylist(
							activity.audioService.getPlaylist());

					if (playlistIsCurrent) {
						currentItem = activity.audioService
								.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = activity.currentPlaylist.size();

					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.currentPlaylist
								.getItem(index);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem =
									item.isSameTrack(currentItem);

							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);

								if (cacheItem.cached) {
									boolean verifyItem = false;

									if (autoCache &&
											activity.audioCacheService != null) {

										verifyItem =
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)))
														.exists();
									}

									if (verifyItem == false) {
										activity.audioCacheService.setItemFlag(
												uri, false);

										redraw = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean verifyItem = false;

										if (autoCache &&
												activity.audioCacheService != null) {

											verifyItem = cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)))
													.exists();
										}

										if (verifyItem) {
											activity.audioCacheService
													.setItemFlag(uri, true);
										} else {
											activity.audioCacheService
													.setItemState(uri, CacheItem.CacheState.NONE);
										}

										redraw = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, a QUEUED item starts downloading if it is
								// downloadable and not a live stream.
								if (autoDownload &&
										cacheState == CacheItem.CacheState.QUEUED) {

									boolean shoulStartDownload = false;

									if (item.isDownloadable() && !item.type.isLiveStream()) {
										shoulStartDownload = true;
									}

									if (shoulStartDownload) {
										activity.audioCacheService
												.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {

									// A PLAYING or STREAMING record that is not the service's
									// current track on this playlist is marked STOPPED.
									boolean shouldStop = false;

									if (playlistIsCurrent == false) {
										shouldStop = true;
									} else if (isCurrentItem == false) {
										shouldStop = true;
									}

									if (shouldStop) {
										activity.audioCacheService
												.setItemState(uri, CacheItem.CacheState.STOPPED);

										redraw = true;
									}
								}
							}

							// The current track's record copies the service state: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other state leaves
							// the record untouched and moves to the next item.
							if (playlistIsCurrent && isCurrentItem) {
								CacheItem.CacheState cacheState;

								if (activity.audioService
										.isPlaying()) {

									if (activity.audioService
											.isStreaming()) {

										cacheState =
												CacheItem.CacheState.STREAMING;
									} else {
										cacheState =
												CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService
										.isPaused()) {

									cacheState =
											CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								activity.audioCacheService.setItemState(uri,
										cacheState);

								redraw = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; playback states are not touched.
					int count = activity.currentPlaylist.size();

					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.currentPlaylist
								.getItem(index);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService
									.isDownloaded(uri)) {

								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);

								if (cacheItem.cached) {
									boolean verifyItem = false;

									if (autoCache &&
											activity.audioCacheService != null) {

										verifyItem =
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)))
														.exists();
									}

									if (verifyItem == false) {
										activity.audioCacheService
												.setItemFlag(uri, false);

										redraw = true;
									}
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean verifyItem = false;

									if (autoCache &&
											activity.audioCacheService != null) {

										verifyItem =
												cacheItem.fileName != null &&
														cacheItem.fileName.length() > 0 &&
														(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)))
																.exists();
									}

									if (verifyItem) {
										activity.audioCacheService
												.setItemFlag(uri, true);
									} else {
										activity.audioCacheService
												.setItemState(uri, CacheItem.CacheState.NONE);
									}

									redraw = true;
								}
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(redraw);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean refresh;

			refresh = ((Boolean) result).booleanValue();

			// A task cancelled in onStop does not redraw the list.
			if (!isCancelled()) {
				if (refresh && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * With the service on this playlist: enables seeking, sets the maximum to the duration, and
	 * fills position, total time and the title when none or the placeholder is showing. Otherwise
	 * it resets everything to "0:00" and "no track", stops the blink and redraws the list.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistActive()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {

						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();

					String timeString = "0:00";

					// A position of -1 puts the bar at 0 and the time at "0:00"; the duration uses
					// the same rule for the total time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeString = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
					}

					setCurrentTimeText(timeString);

					timeString = "0:00";

					pos = audioService.getDuration();

					if (pos != -1) {
						timeString = TimeFormatter.format(
								pos);
					}

					setTotalTimeText(timeString);

					// Starts the one-second polling loop in progressUpdater while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int pos, boolean fromUser) {

						// Only user drags seek, and only while this playlist is active;
						// programmatic setProgress calls arrive with fromUser false.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(pos);
							}

							String timeString = TimeFormatter.format(
									pos);

							setCurrentTimeText(timeString);
						}
					}

					public void onStartTrackingTouch(SeekBar seekbar) {}

					public void onStopTrackingTouch(SeekBar seekBar2) {}
				});

				updatePlayPauseButtons(
						audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");

				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				resetBlink();

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The view is looked up the first time and cached; a missing view makes the call do nothing.
	 */
	private void setCurrentTimeText(String timeString) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Stops blinking and leaves the time visible, so a blink stopped halfway cannot leave it
	 * hidden.
	 */
	private void resetBlink() {

		if (blinkTimer == null || currentTimeView == null) {
			return;
		}

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service from the binder's reference, refreshes the controls and starts the
		// blink if paused. The service's playlist is adopted when it is this same playlist, and
		// this screen's playlist is handed over when the service has none or an empty one. Only
		// then does auto-play run, so the index refers to the playlist the service holds.
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder svcBinder = (ServiceBinder) binder;

			audioService = (AudioService) svcBinder.serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isCurrentPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A different non-empty playlist in the service is left alone, and the screen
				// keeps its own.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag changes; audioService keeps its reference.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; on connect it switches the service to "audio_cache.dat"
	 * and then requests loading this screen's own cache file.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder svcBinder = (ServiceBinder) binder;

			audioCacheService = (AudioCacheService) svcBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio347132_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * statusText is saved with the instance and compared with the "no track" placeholder
	 * elsewhere, so it has to be set along with the view.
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
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		buildEventName();

		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, then, if the adapter has an item there and a service exists,
	 * gives the service this playlist and sends PLAY with the index. If the service is not bound,
	 * it binds with the same intent; otherwise it refreshes at once.
	 */
	private void playTrack(int itemIndex) {
		RecyclerView.Adapter adapter;
		AudioItem item;
		Intent intent = null;

		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(itemIndex);
		}

		adapter = recyclerView.getAdapter();
		item = null;

		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(itemIndex);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX",
						itemIndex);

				startService(intent);

				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;

				if (serviceBound == false) {
					bindPending = true;

					this.bindService(intent, playerConnection, BIND_AUTO_CREATE);

				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Polls the position once a second while playing and stops when the service is gone, seekBar
	 * is null, or playback has paused or stopped.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {

			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int pos = audioService.getPosition();

			String timeString = "0:00";

			if (pos != -1) {
				seekBar.setProgress(pos);
				timeString = TimeFormatter.format(pos);
			} else {
				// A position of -1 goes to the SeekBar as is, and the bar clamps it to 0; the time
				// stays "0:00".
				seekBar.setProgress(pos);
			}

			setCurrentTimeText(timeString);

			if (audioService.isPlaying() == false) {
				return;
			}

			seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * The SHUFFLE icon gets the highlight colour; SEQUENTIAL and any other mode get the dimmed
	 * colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;

				case SHUFFLE:
					color = highlightColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the on-screen playlist and to the service's playlist, persists it, and
	 * toasts any non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		SharedPreferences prefs;
		Playlist playlist;

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { currentPlaylist.shuffle(); }
		}

		playlist = null;

		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = false;

				if (currentPlaylist != null) {
					// When the service holds the same object, or one in the same order, it was
					// already shuffled above and is not shuffled again; hasSameOrder decides.
					shuffle = !playlist.hasSameOrder(currentPlaylist);
				} else {
					shuffle = true;
				}

				if (shuffle) { playlist.shuffle(); }
			}
		}

		updateShuffleIcon(shuffleMode);

		prefs = getActivityPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads "REPEAT_MODE" from the named preferences, defaulting to OFF. valueOf throws on a
	 * stored name that is not a RepeatMode. The playlist and service are consulted only when no
	 * preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs;

		Playlist.RepeatMode repeatMode;

		prefs = getActivityPrefs();

		repeatMode = null;

		if (prefs != null) {
			String name;

			name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null) {
			repeatMode = Playlist.RepeatMode.OFF;

			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
		}

		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs;

		Playlist.ShuffleMode shuffleMode;

		prefs = getActivityPrefs();

		shuffleMode = null;

		if (prefs != null) {
			String name;

			name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffleMode == null) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
		}

		return shuffleMode;
	}

	/**
	 * A named file, unlike the getPreferences file that holds the scroll state, so any activity
	 * opening it by name sees the same modes.
	 */
	private SharedPreferences getActivityPrefs() {
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.norbefen.djdangdut.AudioActivity", MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Ignores every broadcast while the service plays some other playlist. State changes update
	 * buttons, title, seek bar and blink, and then redraw the list so row states follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;

			if (isCurrentPlaylistActive() == false) {
				return;
			}

			if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
				String status2 = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");

				intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

				// The state extra is parsed by name into a PlaybackState.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(status2);

				switch (playbackState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					resetBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					break;

				// The title clears to "" unless it already shows the placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					resetBlink();

					if (statusText != null && statusText.equals(
							getString(R.string.no_track)) == false) {

						setTrackTitle("");
					}

					break;

				// refreshPlayerUi re-reads duration and position and restarts the polling loop.
				case Playing:
					refreshPlayerUi();

					updatePlayPauseButtons(true);

					resetBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int newPosition = intent.getIntExtra(
							"com.norbefen.djdangdut.extra.SEEK_POSITION", 0);

					seekBar.setProgress(newPosition);

					String timeString = TimeFormatter.format(newPosition);

					setCurrentTimeText(timeString);
				}

			} else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows the placeholder. A non-empty text that arrives
				// after the service stopped blanks the title instead, unless the title is already
				// the placeholder.
				status = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");

				if (status != null && status.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false) {

						status = "";
					}
				} else {
					status = getString(R.string.no_track);
				}

				setTrackTitle(status);
			} else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {

				status = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");

				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}

	/**
	 * Pause shows only when playing and this playlist is active; play shows in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying;

		if (show) {
			show = isCurrentPlaylistActive();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a service whose playlist isSamePlaylist matches the one on screen.
	 */
	private boolean isCurrentPlaylistActive() {
		boolean isCurrentPlaylistActive = false;

		if (audioService != null &&
				currentPlaylist != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {

			isCurrentPlaylistActive = true;
		}

		return isCurrentPlaylistActive;
	}

	private void showToast(String message) {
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

	/**
	 * ONE_TRACK gets the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the highlight
	 * colour, while OFF and any other mode are dimmed.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			int filter;

			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					filter = dimColor;
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filter = highlightColor;
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					filter = highlightColor;
					break;

				default:
					repeatIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIcon.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, persists "REPEAT_MODE",
	 * and toasts any non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		SharedPreferences prefs;

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		prefs = getActivityPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. For title "Song" and artist
	 * "Band" with no album or year this gives "Song (Band)". Web links add a space and the URI.
	 * Without a title the URI alone is used. A non-empty result is wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem currentItem) {
		String nowPlayingText = "";

		if (currentItem != null) {
			String trackTitle = currentItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String shareText2;

				nowPlayingText = trackTitle;

				String albumText = currentItem.album;
				String artistText = currentItem.artist;
				String yearText = currentItem.year;

				boolean hasAlbum = albumText != null && albumText.length() > 0;
				boolean hasArtist = artistText != null && artistText.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					shareText2 = nowPlayingText;
					shareText2 += " (";

					if (hasAlbum) {
						shareText2 += albumText;

						if (hasArtist) {
							shareText2 += ", ";
							shareText2 += artistText;
						}

						if (hasYear) {
							shareText2 += ", ";
							shareText2 += yearText;
						}

					} else if (hasArtist) {
						shareText2 += artistText;

						if (hasYear) {
							shareText2 += ", ";
							shareText2 += yearText;
						}
					} else if (hasYear) {
						shareText2 += yearText;
					}

					shareText2 += ")";

					nowPlayingText = shareText2;
				}

				if (currentItem.isShareable()) {
					shareText2 = nowPlayingText;

					if (shareText2.length() > 0) {
						shareText2 += " ";
					}

					shareText2 += currentItem.uri;

					nowPlayingText = shareText2;
				}
			} else {
				String itemUri = currentItem.uri;

				if (itemUri != null && itemUri.length() > 0) {
					nowPlayingText = currentItem.uri;
				}
			}
		}

		String titleText = nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";

		return titleText;
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws for anything else.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId = 0;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException(
					"Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * Fills the details fields for a live stream. Artist, album and year are always blanked.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;

		// info is compared by reference with ShoutcastInfo.empty(); a null or empty result gives
		// the item title and no status block.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// A non-empty song title goes under the item title after a blank line: title "Radio"
			// with song "Tune" gives "Radio", an empty line, then "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;

			// Five lines: online when status is non-zero and offline at 0, then current and unique
			// listeners, peak, maximum and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state first, then posts the switch from progress dialog to details dialog,
	 * so the progress listener and the asset-error path can both use it.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					Audio347132.this.removeDialog(3);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio347132.this.showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null uri counts as no difference, so a live stream without a uri goes straight to empty
	 * metadata.
	 */
	private boolean differsFromLastHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Called after currentPlaylist already holds the new playlist. When the service holds a
	 * different object of the same playlist, it carries the playing position over and hands the
	 * new playlist to the service. A service on another playlist returns early with nothing handed
	 * over.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepareForMerge();

				if (!servicePlaylist.isEqualTo((Object) currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// The service's index is kept only while it still points at the service's
					// current item. Otherwise that item is looked up in the new playlist, first by
					// item and then by uri, and -1 leaves the cursor unchanged.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = playlist.indexOf(currentItem);

							if (index == -1) {
								index = playlist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so rows show the right
				// state after a reload.
				playlist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * -1 takes the highlight from the toolbar theme's text colour and keeps the previous highlight
	 * if that theme does not resolve; any other value is used as given. The dimmed colour is
	 * derived from the highlight through the same theme.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				highlightColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
			}
		} else {
			highlightColor = color;
		}

		dimColor = highlightColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, toolbarTheme), highlightColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(highlightColor);
		}

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(highlightColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			// Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon
			// recolour them by mode once the service connects.
			shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(highlightColor);
		}
	}

	/**
	 * Reacts to the playlist manager. Loaded and expanded playlists replace the one on screen,
	 * not-loaded triggers an expand, and an expand error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;

			if ("com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, so it tests the service against the
				// previous playlist; a service with no playlist also counts.
				boolean playlistActive = audioService != null &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio347132_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					// Stored modes override whatever the loaded file carried.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					populateList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is saved straight back through the manager.
					requestSavePlaylist();

					if (playlistActive) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isCurrentPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing loaded, the playlist is rebuilt from resources through the manager.
				expandPlaylist();
			} else if ("com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistActive = audioService != null &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio347132_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					populateList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistActive) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}

				// Stops the progress even when no playlist arrived.
				stopRefreshProgress();
			} else if ("com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.norbefen.djdangdut.Audio347132.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					// Load and save errors are ignored; only an expand error needs the progress
					// stopped.
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}
}
