/*
 * Runs the audio player screen: it lists a playlist, built at once from resource arrays or loaded
 * and expanded by Audio347126_PlaylistManager, and controls playback through a bound AudioService.
 * Commands go out as service intents, and results come back as local broadcasts.
 * AudioServiceReceiver and PlaylistManagerReceiver turn those into updates of the playlist field,
 * seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes are stored in
 * shared preferences and applied to both the local and the service playlist. onStart binds the
 * service and registers the receivers and onStop undoes both, so service calls first check
 * audioService for null.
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
 * Main screen for the 'Audio' app type
 */
public class Audio347126 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	
	// the id used when looking up the app name
	int appId = -1;
	
	/**
	 * Looked up lazily and set to null in onStop, then fetched again by updatePlaybackUi or
	 * resetSeekBar, so every use first checks it for null. Its range is set to the track duration
	 * in updatePlaybackUi.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set to null in onStop and playTrack so the next setTrackTitleText looks it up again;
	 * updatePlaybackUi also treats a null value as a reason to rewrite the title from the service.
	 */
	private TextView trackTitleView;
	/**
	 * Play and pause share one slot: updatePlayPauseButtons always makes exactly one of the two
	 * visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private static boolean enabled = true;
	
	/**
	 * Placeholder until applyToolbarColors runs in onCreate and again in onToolbarSwatchReady; it
	 * tints the transport buttons, the labels and the active shuffle and repeat indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for inactive shuffle and repeat indicators, derived from accentColor in
	 * applyToolbarColors.
	 */
	private int dimColor = 0xDFFFFFFF;
	/**
	 * Dark swatch color from onToolbarSwatchReady, painted behind the music controls pane.
	 */
	private int toolbarColor;
	
	/**
	 * Sound type of a ringtone request that is waiting on a permission step: 1 ringtone, 2
	 * notification, 3 alarm, matching the context menu groups, and -1 when nothing is pending. It
	 * doubles as the storage permission request code, and every outcome (grant, denial, cancel,
	 * settings result) resets it to -1.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist index of the track for the pending ringtone request; set and cleared together with
	 * pendingRingtoneType.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created on first use and reused, so each showToast call replaces the text of
	 * that same toast.
	 */
	private Toast toast = null;
	/**
	 * Obtained in onCreate; the three receivers below are registered with it in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A non-null receiver field means it is registered: onStart checks for null so a second
	 * onStart does not register twice, and onStop unregisters it and clears the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Taken from the binder in onServiceConnected; it is null until the first connection and again
	 * after onDestroy, so callers check it before each use.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection; while it is null the download and delete actions fall back to
	 * service intents and CacheSyncTask does no syncing.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * True between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call onward, even before the connection arrives; with serviceBound
	 * it keeps onStart from binding twice and lets onStop unbind a bind that has not connected
	 * yet.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * Each flag gates one context menu entry in onCreateTrackContextMenu and is checked again in
	 * onContextItemSelected; the ringtone entry also needs hasTelephony.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	/**
	 * Decides in onCreateOptionsMenu between pinning the share action to the toolbar and removing
	 * it.
	 */
	private boolean showShareMenuItem = true;
	/**
	 * Playlist shown in the list; replaced when the playlist manager broadcasts a load or an
	 * expansion, or by the service's own object in onServiceConnected when both hold the same
	 * playlist.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
    /**
     * Scroll offset of the track info dialog's scroll view: read in onSaveInstanceState while that
     * dialog is open, applied in onPrepareDialog, and reset to 0 by showTrackInfo for each new
     * track.
     */
    int trackInfoScrollY;
	
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and filled in by onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog (id 2) is open; cleared by its OK button or by cancelling
	 * it, saved across recreation, and when restored it makes onCreate request the playlist with a
	 * max age of 0.
	 */
	boolean showingTrackInfo;
    /**
     * Section texts for the track info dialog; a null or empty string hides that section's
     * heading, rule and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 is up. It is saved as a Parcelable so
	 * onPrepareDialog(3) still has an item to fetch after the activity is recreated, and it is
	 * cleared once a result or an error arrives.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch task, kept so that cancelling the progress dialog or onDestroy can cancel
	 * it.
	 */
	TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose metadata fetch reported an error; isNewBadHtml compares
     * against it so that stream is not fetched again.
     */
    volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitleText, kept even when the view is missing; it is compared
	 * with the no_track string to decide whether the title may be overwritten, and saved across
	 * recreation.
	 */
	private String statusText;
	/**
	 * True when the track arrays call for expansion by the playlist manager; then the list arrives
	 * by broadcast, the refresh menu item is kept, onStop saves the playlist to its file, and
	 * onRestart resumes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistAdapter or service connection that has both a playlist
	 * and a service plays track 0 and then clears it.
	 */
	private boolean autoPlayOnRefresh;
	
	/**
	 * Set in onCreate from R.id.recycler; playTrack, onClick and the receivers call getAdapter on
	 * it directly, so it must be set before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, kept only when needRefreshAction is set; expanding its
     * action view shows refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Next visibility the blink runnable applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor while the activity is created, so it posts to the
     * main thread; task callbacks use it to touch dialogs and toasts.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * refreshPlaylistAdapter or onServiceConnected first has both a playlist and the service plays
     * it and resets this to -1.
     */
    private int autoPlayTrack = -1;
	
    /**
     * Builds the share text. A title with details gives "Song (Artist, Album, 1999)", without an
     * artist "Song (Album, 1999)", and with a title only "Song". A link item appends its uri after
     * a space. With no title only the uri is used. A non-empty result goes through the listening_to
     * format string.
     */
    private String getListeningToText(AudioItem track) {
        String listeningTo = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist, album, year;
                artist = track.artist;
                album = track.album;
                year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo = title + " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            listeningTo += album;
                            if (hasYear) {
                                listeningTo += ", "+ year;
                            }
                        } else if (hasYear) {
                            listeningTo += year;
                        }
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = title;
                }
                // With only an artist and a shareable item the text is "Song (Artist)", a space,
                // then the item's uri.
                if (track.isShareable()) {
                    String link = track.uri;
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += link;
                }
            } else {
                // Without a title and with an empty or null uri the text stays empty, no format
                // string is applied, and callers fall back to the app name.
                String link = track.uri;
                if (link != null && link.length() > 0) {
                    listeningTo = track.uri;
                }
            }
        }
        // An empty text is returned as is rather than formatted, which is how callers find out
        // that nothing describes the track.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }


	/**
	 * Settings.System.canWrite exists from API 23; earlier releases have no such runtime check, so
	 * true is returned there.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
        return true;
	}


	/**
	 * Sets the given playlist item as ringtone (1), notification sound (2) or alarm (3) once
	 * WRITE_EXTERNAL_STORAGE is held. Without it the request is parked in the pending fields and
	 * the permission is requested with ringtoneType as the request code, so
	 * onRequestPermissionsResult can tell which sound was wanted. Callers have already checked
	 * canWriteSettings.
	 */
	private void checkPermissionThenSetSound(final int ringtoneType, final int item) {
		
		// Stored before the permission check because the dialog listeners and the permission
		// callback run later and read these fields.
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = item;
		
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	
            	// One listener serves both dialog buttons; its which argument tells them apart. OK
            	// asks again with the stored type as request code, Cancel or any other button
            	// drops the pending request.
            	DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	switch (which){
			            case DialogInterface.BUTTON_POSITIVE:
			            	// request again
			            	ActivityCompat.requestPermissions(Audio347126.this,
					                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                pendingRingtoneType);
			                break;
			            case DialogInterface.BUTTON_NEGATIVE:
			            default:
			            	Audio347126.this.pendingRingtoneType = -1;
			        		Audio347126.this.pendingTrackIndex = -1;
			                break;
			            }
					}
            		
            	};
            	
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
	            		Audio347126.this.pendingRingtoneType = -1;
	            		Audio347126.this.pendingTrackIndex = -1;
					}
				};
				
            	// Reached when the user denied the permission before, so the request is explained
            	// first.
            	showAlert(getString(R.string.file_save_permission_request), okCancelListener, cancelListener);
            	
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {

	    	// Permission already held: map 1, 2 and 3 to RingtoneManager types; any other value
	    	// sets nothing but still clears the pending request.
	    	switch (ringtoneType) {
			case 1:
				setAsSound(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
        	
        	// Cleared here because this branch finished the request without waiting for a
        	// callback.
        	this.pendingRingtoneType = -1;
    		this.pendingTrackIndex = -1;
        }

	}

	/**
	 * Parks the request and asks, through an OK/Cancel dialog, for permission to change system
	 * settings. OK opens the system write-settings screen with request code 50, and
	 * onActivityResult resumes from there; Cancel or dismissing the dialog drops the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int item) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = item;

		DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// let the user grant WRITE_SETTINGS, result arrives in onActivityResult
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package uri selects the settings page for this application id, so it
					// must match the app's package name.
					intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
					Audio347126.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio347126.this.pendingRingtoneType = -1;
					Audio347126.this.pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Audio347126.this.pendingRingtoneType = -1;
				Audio347126.this.pendingTrackIndex = -1;
			}
		};

		showAlert(getString(R.string.write_settings_permission_request), okCancelListener, cancelListener);
	}


	/**
	 * Fills the track info fields and opens dialog 2, which onPrepareDialog renders from them. The
	 * work is posted to mainHandler so dialogs are only touched on the main thread, whichever
	 * thread the fetch callback used. Clearing currentTask and pendingTrackInfoItem first marks
	 * the fetch as finished, so a later cancel or state save no longer refers to it.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
					// Dismisses and forgets the progress dialog; after removeDialog the next
					// showDialog(3) builds it again.
					removeDialog(3);
                    String str;
                    // Metadata is shown only for a non-null info that is not the very object
                    // ShoutcastInfo.empty() returns; the reference comparison separates real
                    // results from the empty marker.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {

						String lineEnding = System.getProperty("line.separator");
						// Example: item title "Radio One" and song title "Some Song" give "Radio
						// One", an empty line, then "Some Song".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle =   item.title + lineEnding + lineEnding + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

                        // Any non-zero status counts as online.
                        String str2 = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from a format string and
                        // joined by the platform line separator.
                        StringBuilder append = new StringBuilder()
                                .append(str2)
                                .append(lineEnding)
                                .append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}))
                                .append(lineEnding)
                                .append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}))
                                .append(lineEnding)
                                .append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}))
                                .append(lineEnding)
                                .append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)}));
                        str = append.toString();
                    } else {
                        trackInfoTitle = item.title;
                        str = "";
                    }

                    trackInfoShoutcast = str;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog(2), which reads the fields just set.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
	
	/**
	 * Tints the shuffle button: accent for SHUFFLE; the plain shuffle icon, dimmed, for SEQUENTIAL
	 * and any other mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode state) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (state) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                	indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                	break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
	
    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, then updates
     * the indicator, stores the mode and shows message if it is not empty. Both playlists get the
     * mode even when they are one object, as after onServiceConnected adopts the service playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled separately only when there is no local playlist or
            // hasSameOrder reports that its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
            	// Stored by enum name; getShuffleModeSetting reads it back with valueOf, which
            	// throws for a name that is no longer one of the constants.
            	editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
	
    /**
     * OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon in accent, ALL_TRACKS the
     * plain icon in accent; unknown modes fall back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same flow as setShuffleMode: the service gets the repeat mode first, then the local
     * playlist, the indicator, the stored REPEAT_MODE value and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Show an alert dialog with the given text
     * 
     * @param message text of the message to display
     */
    private void showAlert(String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener) {
    	// Both buttons share okCancelListener, which tells them apart by its which argument; the
    	// back key or an outside touch goes to cancelListener instead.
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener).setOnCancelListener(cancelListener).create().show();
    }
	
	/**
	 * Returns the name of the Analytics event for the activity.
	 * 
	 * @return the name
	 */
	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Stops the pause blink and leaves the current time visible (0 is View.VISIBLE), whichever
	 * blink phase was showing.
	 */
	private void hideStatusText() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

	/**
	 * Finds the seek bar again if onStop cleared it, then shows position 0 and "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Hands newPlaylist to the service, carrying over which track is playing. If the service holds
	 * a different playlist, it is left alone and the method returns; if it holds an earlier copy
	 * of this one, the service's current track is located in the new list. Callers set the
	 * playlist field to newPlaylist first, so comparing the service playlist with playlist
	 * compares it with the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareForMerge();
				// An equal playlist needs no index correction and is handed over directly.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					// A different playlist leaves the service untouched, so loading this screen's
					// list never replaces what the service is playing from another list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// the current track index may need to be corrected
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The index is looked up again when it is -1 or points at a different track
					// than the one playing: first by item, then by uri. With no current item it
					// becomes -1. The index is applied only if isValidIndex accepts it.
					if (currentTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						// Example: the service index is 3, but item 3 is no longer the playing
						// track because the list changed; the playing item is found at 5 in the
						// new list, so 5 becomes its current index.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes over the service's playback state before it is handed over.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist yet; startIndex is reset to 0 after
			// this hand-over as after every other one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Puts playlist into the list, restores the saved scroll position and then handles a pending
	 * auto-play. The adapter is created once and later only given the new playlist, so the
	 * RecyclerView keeps its adapter across reloads.
	 */
	private void refreshPlaylistAdapter() {
		
		if (recyclerView == null) {
			return;
		}
		
    	if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio347126));
    	} else {
        	PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
    	}
    	
    	// restore last list index
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Activity.getPreferences(MODE_PRIVATE) is the activity's own file, not the named file of
		// the no-argument getPreferences(); listIndex there is written by savePlaylistState.
		if (prefs != null) {
	    	int listIndex = prefs.getInt("listIndex", 0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(listIndex);
	    	}
		}
    	
        // Without a playlist or a bound service nothing is played and autoPlayTrack is kept for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
            	// Example: a stopped service plays the track; one paused on this same playlist
            	// does not; one paused on another playlist does; a playing service is never
            	// interrupted.
            	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is tried once, whether or not it started.
                autoPlayTrack = -1;
            } else if (autoPlayOnRefresh) {
            	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
            	// Neither request is pending, so autoPlayOnRefresh is left as it is.
            	return;
            }
            // Cleared after an attempt so a later reload does not start playback again.
            autoPlayOnRefresh = false;
        }
	}
	
	/**
	 * Returns the persistent storage entity for the current activity
	 * 
	 * @return the preferences
	 */
	private SharedPreferences getPreferences() {
		// Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
		// activity's own file that holds the list position.
		SharedPreferences prefs = getSharedPreferences("com.norbefen.djdangdut.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}
	
	private Playlist.ShuffleMode getShuffleModeSetting() {
		
		Playlist.ShuffleMode shuffleMode = null;
		String name;
		// determine shuffle mode
		SharedPreferences prefs = getPreferences();
		// The stored name defaults to SEQUENTIAL and valueOf never yields null, so the fallback
		// below runs only when no preferences object is available.
		if (prefs != null) {
			name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		
		// if there was no stored shuffle mode:
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Mirrors getShuffleModeSetting: stored REPEAT_MODE name, default OFF, and the playlist or
	 * service fallbacks only without preferences.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode repeatMode = null;
		String name;
		// determine repeat mode
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		// if there was no stored repeat mode:
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Writes the list position, playback state and current index to the activity's own preference
	 * file; refreshPlaylistAdapter reads listIndex back. Nothing is written when the layout
	 * manager is missing.
	 */
	private void savePlaylistState() {
		// save list position and play state in preferences
		
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			// NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
			// list, and is stored as 0 so scrollToPosition later gets a valid index.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
	    	SharedPreferences.Editor editor;
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// playerState and currentTrack are only written when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The guard most playback UI relies on: true only when the service is bound and plays the same
	 * playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Return true if this device has telephony capability, which implies that it is a cell 
	 * phone.
	 * 
	 * @return true if this device has voice call capability
	 */
	private boolean hasTelephony() {
		
		// A missing manager counts as telephony present; only a phone type of PHONE_TYPE_NONE, as
		// on devices without a phone radio, hides the ringtone option.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
    /**
     * Expanding the refresh item's action view shows progress; before the menu exists the request
     * is recorded in startProgressWhenReady instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a recorded request so a later onCreateOptionsMenu does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Empty or null messages are ignored.
     */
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
     * Checks for the file on disk under the cache service's path; false when the service is not
     * bound or the name is empty. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCacheFile(String fileName) {
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            File cacheFile = new File(audioCacheService.getCachePath(fileName));
            return cacheFile.exists();
        }
        return false;
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION for a row being removed, are ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
    	if (trackIndex < 0) {
    		return;
    	}
    	playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
    }
	
	/**
	 * Builds the long-press menu for one row. Each entry's item id is the track index and its
	 * group id names the action, which onContextItemSelected decodes: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share. An invalid index leaves the menu empty.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // don't allow setting RINGTONE on a device with no phone service
            if (showRingtoneOption && hasTelephony()) {
            	menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
            	menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
            	menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
        		menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio347126_activity_title);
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    	// 50 is the request code requestWriteSettingsPermission uses; other codes only reach the
    	// superclass.
    	if (requestCode == 50) {
    		// Return from WRITE_SETTINGS
    		if (canWriteSettings()) {
    			// Settings access was granted and a request is parked, so the storage permission
    			// step follows.
    			if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            		checkPermissionThenSetSound(pendingRingtoneType, pendingTrackIndex);
    			}
        	} else {
        		pendingRingtoneType = -1;
        		pendingTrackIndex = -1;
        	}
    	}
    	
    	// Every result is also passed on to the superclass.
    	super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }
    
    /**
     * Dispatches the music control buttons by view id. Play, pause and stop go to the service as
     * action intents; previous and next do the same when the service plays this playlist, and
     * otherwise only move the screen's selection without starting playback. The shuffle button
     * toggles and the repeat button cycles through its three modes.
     */
    @Override
	public void onClick(View v) {
    	if (v != null) {
    		
    		Intent intent;

    		int id = v.getId();
    		if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 without a playlist.
                    intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                    startService(intent);
            		getEventName();
            		getActivityTitleForAnalytics();
                }
                
    		} else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
    		} else if (id == R.id.stop) {
    			if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
    			
    		} else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    
                } else if (playlist != null) {
                    // Only moves the highlighted track and redraws the list; nothing starts
                    // playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
    		} else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored setting rather than from the playlist, so the button
                // works before a playlist exists.
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each
                // with its own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                    	break;
                }
            }
    	}
	}

    /**
     * The item id is the track index set in onCreateTrackContextMenu. An id of -1 goes straight to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Opening dialog 3 runs onPrepareDialog(3), which starts the fetch for
        // pendingTrackInfoItem.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need write-settings access, then the storage permission; either
            // step may show a dialog and finish later, yet the item counts as handled at once.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            // The share text comes from getListeningToText and falls back to the app name when it
            // is empty.
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = getListeningToText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // The play request is wrapped in a PendingIntent that fires once the download
            // completes. Each PendingIntent gets its own code from IdGenerator.
            // PendingIntents with the same code and an equal intent share one entry and its
            // extras, so reusing a code would mix them up.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        // The PLAY intent carries what the service needs to play this track on its
                        // own: track index, player type, playlist id, the manager's action prefix,
                        // the title and a PendingIntent that loads the playlist file.
                        Intent playIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio347126_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", title);
                        }
                        // Same file name as the load, save and expand requests, so this load reads
                        // the list the screen saves.
                        Intent loadIntent = Audio347126_PlaylistManager.createLoadIntent(this,
                                "Audio347126_playlist.json");
                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent carries the same play PendingIntent as its auto-play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // When getService returns null, an error is shown and the item still
                        // counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only: no auto-play intent, and AUTOPLAY is false in the intent fallback.
            case 12:
                // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the group falls through to the
            // common true result.
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the selected row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing; both reset startIndex and turn auto-start off before sending the
            // intent.
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Restart from 0: for the row the service is playing, seek to 0 and reset its stored
            // progress; for any other row only its stored progress in the cache service is reset.
            // The list is redrawn when something changed.
            case 18:
                // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound cache service, or by a DELETE intent when
            // it is not bound.
            case 19:
                // delete cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Recognized groups end here with true even when nothing was done; only unknown groups and
        // item id -1 reach the superclass.
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	Intent intent;
        // The views looked up below are expected to exist once super.onCreate returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio347126_activity_title);
        
        // The music controls are inflated into their stub; if inflation returns nothing the stub
        // is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
	        viewStub.setLayoutResource(R.layout.music_controls);
	        // With NO_ID the inflated root keeps the id from its own layout instead of taking one
	        // from the stub.
	        viewStub.setInflatedId(View.NO_ID);
	        View inflated = viewStub.inflate();
	        if (inflated == null) {
	        	viewStub.setVisibility(View.GONE);
	        }
        }
        
        		// Audio Service control
                if (this.playButton == null) {
                    // Every control uses this activity as its click listener and onClick tells
                    // them apart by id; a lookup returns null when the layout leaves a control
                    // out, and that control is skipped.
                    this.playButton = (ImageButton) findViewById(R.id.play);
                }
                if (this.playButton != null) {
                    this.playButton.setOnClickListener(this);
                }

                if (this.pauseButton == null) {
                    this.pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (this.pauseButton != null) {
                    this.pauseButton.setOnClickListener(this);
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
        
        // playTrack, onClick and the receivers call getAdapter on this view directly, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so data changes need not resize
        // it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
	    // Becomes true when the restored state shows the track info dialog open or an info fetch
	    // pending; it then forces a max age of 0 for the playlist load.
	    boolean updateTime;

        if (savedInstanceState != null) {

            boolean wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            updateTime = wasShowingTrackInfo;
            showingTrackInfo = wasShowingTrackInfo;

            // Keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                updateTime = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again right away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            updateTime = false;
        }

        Intent getIntent = getIntent();
        // The auto-play extra is read only on first creation, so a recreated activity does not
        // start the requested track again.
        if (getIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = getIntent.getIntExtra("AutoPlayTrack", -1);
            getIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayOnRefresh starts false on every creation.
        this.autoPlayOnRefresh = false;
        // When the manager is already loading, no second load is started; its broadcast will
        // deliver the playlist.
        if (!Audio347126_PlaylistManager.isLoading(this)) {
            // Expandable playlists come from the manager by broadcast; others are built here at
            // once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio347126_track_types, R.array.Audio347126_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // The normal max age is 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is sent instead
                // when restoring with track info state.
                long maxAge;
                if (this.showingTrackInfo || updateTime) {
                    maxAge = 0;
                } else {
                    // max age of the saved playlist: 24 hours
                    maxAge = 24 * 60 * 60 * 1000;
                }

                // Load the playlist
                intent = new Intent(
                        "com.norbefen.djdangdut.Audio347126.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio347126_PlaylistManager.class
                );
                // The same file name is used by savePlaylistToFile, startPlaylistExpand and the
                // download PendingIntent, so all of them read and write one file.
                intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347126_playlist.json");
                // Sent as a long, matching the long maxAge.
                intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Resource playlists are built synchronously with the stored shuffle and repeat
                // modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio347126/playlist_795908_547916_347126";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
                        this,
                        R.array.Audio347126_track_files,
                        R.array.Audio347126_track_titles,
                        R.array.Audio347126_track_descriptions,
                        R.array.Audio347126_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeSetting();
                resourceExpander.repeatMode = getRepeatModeSetting();
                // The class name is the same playlist id that startPlaylistExpand gives the
                // expanded playlist.
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }

        } else {
            // On first creation during a running load the expandable flag is worked out here;
            // after recreation it came from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio347126_track_types, R.array.Audio347126_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in progress shows the refresh animation, or records it until
            // the menu exists.
            if (Audio347126_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
		
        // Keeps the rotation at creation time in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
			lastRotation = display.getRotation();
        }
        
        // -1 means no swatch color yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog builds each id once and reuses it until removeDialog, and
        // onPrepareDialog fills it on every show. Id 2 shows track info, id 3 the fetch progress.
        switch (id) {
            case 2:
                // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed, so
                                // onSaveInstanceState records it as closed.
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
                // "getting track info" progress dialog
                final ProgressDialog progressDialog = new ProgressDialog(this);
                // Indeterminate because the fetch reports no progress.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item, so onSaveInstanceState no longer saves it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed from the menu.
        if (this.showShareMenuItem) {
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

        // The refresh item exists only for expandable playlists; a refresh animation requested
        // earlier starts now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Cleared so startRefreshAnimation records requests instead of touching a removed
            // item.
            this.refreshMenuItem = null;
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
		
        // A fetch still running is cancelled and its item dropped before the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
		
        // Dropped so nothing in this activity refers to the service after destruction; the binding
        // itself is released in onStop.
        audioService = null;
        
		this.blinkHandler.stop();
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first, then expands the playlist again from the resource
                // arrays; the result arrives as PLAYLIST_EXPANDED.
                savePlaylistState();
                startPlaylistExpand();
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
                String text = "";
                String title;
                // While the service has a track, the share text is its now-playing text, unless
                // that is the no_track string, plus the uri of a shareable current item. Without a
                // service track the screen's current item is described; when nothing is found the
                // app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        String link = track.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += link;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    text = getListeningToText(track);
                }
                // Nothing to describe, so the listening_to text names the app instead.
                if (text.length() == 0) {
                	text = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
            	break;
        }
	        
        return handled?true:super.onOptionsItemSelected(item);
        
	}


    /**
     * Polls the service position once a second and moves the seek bar and current time. It
     * reschedules itself only while the service is playing, so a pause or stop ends the loop until
     * updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            boolean postDelayed = false;
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known and shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        postDelayed = true;
                    }
                    if (postDelayed) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Looked up on first use and cached, like the other lazily found views.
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

    // blinks the current time while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the label's space, so the controls around it do
                // not shift while it blinks.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves the list position and playback state each time the screen leaves the foreground.
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true and its view exists. For artist,
        // album, year, shoutcast and description the heading, rule and text are shown together
        // when the string is non-empty and all set to GONE otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description section applies the saved scroll offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; before the text is
                            // measured the scroll view would clamp the offset to 0.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        return;
                    }
                }
                return;
            }
            return;
        }
        // Dialog 3 starts the fetch that fits the pending item: MetadataFetchTask for live
        // streams, AssetInfoTask on the asset's file descriptor for asset items, and
        // StreamInfoTask on the uri otherwise. Each result ends in showTrackInfo, which closes
        // this dialog and opens dialog 2.
        if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is fetched only if its uri is not the one that failed last.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            // The task then calls onResult with empty(), which opens the dialog.
                            public void onError(String url, int code) {
                                lastBadHtml = item.uri;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Known failing stream: no new fetch, and the dialog opens with title and
                    // description only.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoListener listener2 = new TrackInfoListener() {
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                    // Not called: the tag tasks report a track they cannot read as one without tags.
                    public void onTrackInfoError(ShoutcastInfo info) {
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        Toast.makeText(
                                Audio347126.this,
                                R.string.error_getting_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task2 = new AssetInfoTask(listener2);
                    currentTask = task2;
                    try {
                    	String filePath = item.uri;
                        // A playlist folder goes in front of the asset name, for example folder
                        // "music" and uri "song.mp3" give "music/song.mp3"; a null or empty folder
                        // leaves the uri as it is.
                        String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filePath = folder + "/" + filePath;
						}
                        AssetFileDescriptor fd = getAssets().openFd(filePath);
                        task2.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        // A missing asset closes the progress dialog and shows an error; the
                        // posted runnable keeps those dialog changes on the main thread.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(
                                            Audio347126.this,
                                            R.string.error_unable_to_find_asset_file,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its uri as a stream.
                StreamInfoTask task3 = new StreamInfoTask(listener2);
                currentTask = task3;
                task3.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch: close the progress dialog and report an error.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        Toast.makeText(
                                Audio347126.this,
                                R.string.error_getting_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * True for any non-null uri other than the last failing one; a null uri gives false. Example:
     * after "a" failed, "a" gives false and "b" gives true.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        SubMenu subMenu;
        // Check marks follow the stored settings, so the submenus agree with the indicator
        // buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null && (subMenu = item.getSubMenu()) != null) {
            MenuItem subItem = subMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subItem != null) {
                subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null && (subMenu = item.getSubMenu()) != null) {
            int itemId;
            switch (getRepeatModeSetting()) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
            }
            MenuItem subItem = subMenu.findItem(itemId);
            if (subItem != null) {
                subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
    	
    	// Request codes 1 to 3 come from checkPermissionThenSetSound and stand for ringtone,
    	// notification and alarm. An empty grantResults, as when the request is interrupted,
    	// counts as denied.
    	switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
    	}
    	// The parked request is cleared for every code and every outcome, granted or not.
    	pendingRingtoneType = -1;
		pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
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
		
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
        // The item of a running info fetch is saved so the fetch can start again after recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // none is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Keys here must match those onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
    
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent;

		// set player type
		playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; BIND_AUTO_CREATE creates the service if it is not running,
        // and the connection callback then fills audioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
		// Service broadcasts about state, position, now-playing text, track changes and errors;
		// the receiver ignores them while the service plays another playlist.
		if (audioServiceReceiver == null) { 
			IntentFilter intentFilter = new IntentFilter(
										"com.norbefen.djdangdut.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
			
			intentFilter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
			
			intentFilter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
        
		// Results of SetRingtoneService: tone set, or an error.
		if (setRingtoneReceiver == null) { 
			IntentFilter intentFilter = new IntentFilter(
										"com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
			
			intentFilter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

        // Playlist manager results: loaded, not loaded, saved, expanded, and errors.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the bind completes, so the controls first show the idle state;
        // onServiceConnected runs it again once the service is there.
        updatePlaybackUi();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		
        // An expandable playlist is written back to its file unless the manager is already saving.
        if (playlistExpandable && !Audio347126_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds a bind that was only requested as well; the flags are cleared so the next
		// onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
        
		// Broadcasts sent while stopped are missed; onStart's updatePlaybackUi brings the controls
		// up to date instead.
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
		// Cleared so these views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
        // Collapses the refresh item and forgets any recorded request.
        stopRefreshAnimation();
 	}
    
	@Override
	protected void onUserLeaveHint() {
    }
	
    // Expands the playlist from the resource arrays; the playlist manager
    // saves it and broadcasts when it is done.
    private void startPlaylistExpand() {

        Intent intent;
        Playlist.PlaylistExpander playlistExpander;
        
        intent = new Intent(
        		"com.norbefen.djdangdut.Audio347126.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio347126_PlaylistManager.class
        );

        // The expander gets the same path, source, modes and id as the resource playlist built in
        // onCreate.
        playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio347126/playlist_795908_547916_347126";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleModeSetting();
        playlistExpander.repeatMode = getRepeatModeSetting();
        playlistExpander.playlistId = this.getClass().getName();
        
        // The built playlist goes to the manager through its static setLoadedPlaylist before the
        // intent is sent; the intent itself carries only resource ids and the file name.
        Audio347126_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        
        intent.putExtra(
                "com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio347126_track_files
        );
        intent.putExtra(
                "com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio347126_track_titles
        );
        intent.putExtra(
                "com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio347126_track_descriptions
        );
        intent.putExtra(
                "com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio347126_track_types
        );
        intent.putExtra(
                "com.norbefen.djdangdut.PlaylistManager.extra.FILENAME",
                "Audio347126_playlist.json"
        );

        // Asks the manager to save the expanded list to the playlist file; the PLAYLIST_EXPANDED
        // handler, unlike PLAYLIST_LOADED, does not save.
        intent.putExtra(
                "com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.norbefen.djdangdut.Audio347126.PlaylistManager.action.SAVE",
                null,
                this,
                Audio347126_PlaylistManager.class
        );
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347126_playlist.json");
        // As with expansion, the playlist itself travels through the manager's static holder, not
        // through the intent.
        Audio347126_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // -1 means the swatch has no dark color, and the control pane then keeps its background.
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout controlPane = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPane != null) {
                controlPane.setBackgroundColor(toolbarColor);
            }
        }
        // The light color becomes the accent; -1 falls back to the toolbar theme inside
        // applyToolbarColors.
        applyToolbarColors(lightColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColors(int foregroundColor) {
    	
        // The accent comes from foregroundColor, or with -1 from the toolbar theme's text color;
        // when neither is available the previous accent stays.
        if (foregroundColor == -1) {
        	int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        			
            if (themeResId != 0) {
            	foregroundColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeResId));
                accentColor = foregroundColor;
            }
        } else {
            accentColor = foregroundColor;
        }
        // dimColor starts equal to the accent and is only dimmed when a toolbar theme resolves.
        dimColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, themeResId), accentColor);
        }

        // Transport buttons, title and time labels take the accent; shuffle and repeat start
        // dimmed until their update methods tint the active one.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }
	
	/**
	 * Checks the conditions for setting a sound, then hands the item, playlist folder and sound
	 * type to SetRingtoneService. ringtoneType here is a RingtoneManager constant, not the 1 to 3
	 * code of the menu. Each failed check ends in a toast.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		
		AudioItem selectedItem;
		
		String sdCardStatus = Environment.getExternalStorageState();

		// External storage must be mounted read-write; otherwise the toast names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
				
				selectedItem = null;
				if (playlist != null) {
					
					// An out-of-range index leaves selectedItem null and ends in the
					// could-not-get-item toast.
					if (playlist.isValidIndex(trackIndex)) {
						selectedItem = playlist.getItem(trackIndex);
					}
					
					if (selectedItem != null) {
						
						// Live streams are refused with a toast naming the sound type.
						if (selectedItem.type.isLiveStream() == true) {
							
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
							return;
							
						} else if (hasTelephony() == false && 
								   ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
	
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", selectedItem);
						// Results come back as RINGTONE_SET or ERROR broadcasts, which
						// SetRingtoneReceiver is registered for.
						serviceIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", 
								ringtoneType);
	
						// Start the service to download and set the tone
						startService(serviceIntent);
						
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
		} else {
			
			// sd card is not mounted as read/write 
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Maps a RingtoneManager type to its display name; any other value throws, so only those three
     * constants may be passed.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }
    
    /**
     * Mirrors AudioService broadcasts in the controls. LocalBroadcastManager delivers on the main
     * thread, so views are touched directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen keeps its idle
            // display.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
			if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0); 
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: show the new title and the pause button, reset the position to 0
                    // and stop blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: reset the bar and show play; the title is blanked unless it already
                    // says no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideStatusText();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing: a full refresh, which also restarts the once-a-second position
                    // poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hideStatusText();
                        break;
                    // Paused: show play and blink the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show playback state, so the list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
			} else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is applied to the bar and also formatted for the time label.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, any text replaces a title other
                // than no_track with an empty one.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)) {
        		
            } else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {
            	// Error text from the service replaces the title.
            	String text = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
            	if (text != null) {
            		setTrackTitleText(text);
            	}
            }
		}
    }
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
    }
	
	/**
	 * Applies playlist manager results. LOADED and EXPANDED both swap in the manager's playlist
	 * with the stored modes, sync it into the service and refresh the list; LOADED also saves it
	 * back and refreshes the controls. NOT_LOADED starts an expansion from the resources, and only
	 * an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String statusString;
            boolean isSamePlaylist;

            if ("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out against the old playlist, before it is replaced; true also when the
                // service has no playlist yet, false when no service is bound.
                isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio347126_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    // The stored shuffle and repeat settings win over whatever the loaded file
                    // held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // The loaded list is written back to the same file through the manager.
                    Audio347126.this.savePlaylistToFile();
                    // When the service was on this playlist, or had none, it is given the new
                    // object as well.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
                
            } else if ("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved playlist: build it by expansion, which ends in PLAYLIST_EXPANDED.
            	startPlaylistExpand();
            	
            } else if ("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio347126_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                
            } else if ("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.norbefen.djdangdut.Audio347126.PlaylistManager.broadcast.ERROR".equals(action)) {
            	statusString = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        // Only expansion errors are acted on; loading and saving errors leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
		public void onReceive(Context context, Intent intent) {
		}
    }
    
    /**
     * On connection the UI is refreshed first, then the playlists are reconciled, then any pending
     * auto-play runs. A service with no playlist or an empty one gets this screen's; a service on
     * the same playlist gives its object to the screen and the adapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; its serviceReference yields the
            // service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // Playlist was not loaded or was empty
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // From here the screen and the service work on one Playlist object, so index
                    // and playback-state changes on either side act on the same data.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // show the service playlist state in the list
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play track from the intent wins over autoPlayOnRefresh; each is
                // consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnRefresh = false;
                } else {
                    if (autoPlayOnRefresh) {
                        playTrack(0);
                        autoPlayOnRefresh = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    	
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio347126_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            cacheApi = null;
        }
    };
    
    /**
     * statusText is updated even when the view is missing, so the text can be shown again later.
     */
    private void setTrackTitleText(String text) {
    	statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
	
	/**
	 * Marks the track current locally, then asks the service to play it. The item is taken from
	 * the adapter, so an index the adapter cannot resolve ends here with no playback but with the
	 * local index already changed. Without a bound service nothing is sent.
	 */
	private void playTrack(int trackIndex) {
		
		Intent serviceIntent;
		
		PlaylistAdapter adapter;
		AudioItem selectedItem;
		
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		selectedItem = null;
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(trackIndex);
		}
		
		if (selectedItem == null) {
			return;
		}
		if (audioService == null) {
			return;
		} 
		
		// The service receives this screen's playlist before the PLAY intent, so the index refers
		// to this list.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		
		// send intent to play the track
		serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		serviceIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
		startService(serviceIntent);

		// Clearing the cached view makes updatePlaybackUi rewrite the title from the service.
		trackTitleView = null;

		// An unbound service is bound again with the same PLAY intent, and its connection callback
		// refreshes the UI; otherwise the UI is refreshed at once.
		if (serviceBound == false) {
			serviceBindRequested = true;
			// bind to the player service again, if it is not bound
		    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
		
	}
	
	/**
	 * Brings the seek bar, time labels, title and buttons in line with the service. With the
	 * service on this playlist the bar is enabled and shows position and duration; otherwise
	 * everything shows the idle state with no_track. The seek bar is looked up again on each call.
	 */
	private void updatePlaybackUi() {
		
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

            	seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so positions from the service map
                    // directly onto it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, no text was set yet
                    // or the text is no_track, so an error message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        timeString = TimeFormatter.format(total);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    // The position poll is scheduled only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek: setProgress from the poll and the receivers reports
                // fromUser as false, so those updates never move the service's position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                        	if (isPlayingCurrentPlaylist()) {
                        		audioService.seekTo(position);
                        	}
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
            	updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Idle state: bar disabled at 0, both times "0:00", title no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
            	updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideStatusText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
	 * service plays this screen's playlist; a service playing another playlist still leaves play
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		
	    int mode = isPlaying && isPlayingCurrentPlaylist() ? View.VISIBLE : View.GONE;

	    if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null) {
		    if (mode == View.VISIBLE) {
		    	playButton.setVisibility(View.GONE);
		    } else {
		    	playButton.setVisibility(View.VISIBLE);
		    }
	    }

	    if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
		    if (mode == View.VISIBLE) {
		    	pauseButton.setVisibility(View.VISIBLE);
		    } else {
		    	pauseButton.setVisibility(View.GONE);
		    }
	    }
	}
	
	/**
	 * Brings cache states in line with the files on disk and current playback. doInBackground
	 * reads the activity's fields off the main thread, so activity must be set before execute. For
	 * each downloaded item, a keep-on-disk flag is cleared unless isCacheEnabled is on and the
	 * file exists. A DOWNLOADED item without the flag gets it under the same condition, and
	 * otherwise returns to NONE. With a bound audio service, QUEUED items are resumed when
	 * isAutoDownloadEnabled is on. PLAYING or STREAMING items that are not the current track
	 * become STOPPED, and the current track is set to STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		
		/**
		 * Read from the background thread in doInBackground and from the main thread in
		 * onPostExecute.
		 */
		Audio347126 activity;

        /**
         * Brings the cache states of the playlist items in line with the cached files
         * and the current playback state.
         */
        protected Boolean doInBackground(Void... params) {
        	
        	Playlist activePlaylist = activity.playlist;
        	boolean changed = false;

        	// Nothing is synced without a playlist or a bound cache service, and the result is
        	// then false.
        	if (activePlaylist != null && activity.audioCacheService != null) {
        		boolean keepFiles = CachePreferences.isCacheEnabled();
        		boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

        		if (activity.audioService != null) {
        			boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        			// With another playlist active no row is the current one, and the play-state
        			// update below also requires isActivePlaylist.
        			AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        			int count = activity.playlist.size();
        			changed = false;
        			// Cancellation ends the loop early; onPostExecute does not redraw for a
        			// cancelled task.
        			for (int i = 0; i < count && !isCancelled(); i++) {
        				AudioItem item = activity.playlist.getItem(i);
        				if (item != null) {
        					String url = item.uri;
        					boolean isCurrent = item.isSameTrack(currentItem);
        					if (activity.audioCacheService.isDownloaded(url)) {
        						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
        						if (cacheItem.cached) {
        							// Example: a flagged item with caching off, or whose file is
        							// gone, loses the flag.
        							if (!(keepFiles && activity.hasCacheFile(cacheItem.fileName))) {
        								activity.audioCacheService.setItemFlag(url, false);
        								changed = true;
        							}
        						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
        							if (keepFiles && activity.hasCacheFile(cacheItem.fileName)) {
        								activity.audioCacheService.setItemFlag(url, true);
        							} else {
        								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
        							}
        							changed = true;
        						}
        						CacheItem.CacheState cacheState = cacheItem.state;
        						// Queued downloads are resumed only when auto-download is on and
        						// the item is downloadable and not a live stream.
        						if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
        							if (item.isDownloadable() && !item.type.isLiveStream()) {
        								activity.audioCacheService.downloadFile(item.uri);
        							}
        						} else if ((cacheState == CacheItem.CacheState.PLAYING
        								|| cacheState == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
        							// A row marked as playing or streaming that is not the current
        							// track becomes STOPPED.
        							activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
        							changed = true;
        						}
        					}
        					// Current track of the active playlist: STREAMING or PLAYING while
        					// playing, PAUSED while paused, and unchanged in any other state.
        					if (isActivePlaylist && isCurrent) {
        						CacheItem.CacheState playState;
        						if (activity.audioService.isPlaying()) {
        							if (activity.audioService.isStreaming()) {
        								playState = CacheItem.CacheState.STREAMING;
        							} else {
        								playState = CacheItem.CacheState.PLAYING;
        							}
        						} else {
        							if (!activity.audioService.isPaused()) {
        								continue;
        							}
        							playState = CacheItem.CacheState.PAUSED;
        						}
        						activity.audioCacheService.setItemState(url, playState);
        						changed = true;
        					}
        				}
        			}
        		} else {
        			// Without an audio service only keep flags and DOWNLOADED states are
        			// reconciled; play states are not touched.
        			int count = activity.playlist.size();
        			changed = false;
        			for (int i = 0; i < count && !isCancelled(); i++) {
        				AudioItem item = activity.playlist.getItem(i);
        				if (item != null) {
        					String url = item.uri;
        					if (activity.audioCacheService.isDownloaded(url)) {
        						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
        						if (cacheItem.cached) {
        							if (keepFiles && activity.hasCacheFile(cacheItem.fileName)) {
        								continue;
        							}
        							activity.audioCacheService.setItemFlag(url, false);
        						} else {
        							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
        								continue;
        							}
        							if (keepFiles && activity.hasCacheFile(cacheItem.fileName)) {
        								activity.audioCacheService.setItemFlag(url, true);
        							} else {
        								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
        							}
        						}
        						changed = true;
        					}
        				}
        			}
        		}
        	} else if (activity.playlist != null) {
        		AudioCacheService service = activity.audioCacheService;
        	}
    		return changed;
        }

        protected void onCancelled() {
        	
        }

        protected void onPostExecute(Boolean changed) {
			// Redraws only when something changed, so a pass with no changes costs no list update.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
	}

}
