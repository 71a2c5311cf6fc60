package com.norbefen.djdangdut;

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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and mode indicators, and the
 * PlaylistAdapter calls back into it through TrackClickListener for row taps and
 * ContextMenuListener to build each row's context menu.
 */
public class Audio343565 extends AndromoActivity implements
    View.OnClickListener,
    com.norbefen.djdangdut.PlaylistAdapter.TrackClickListener,
    com.norbefen.djdangdut.PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * A single static checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * The same file name is passed to the playlist manager for LOAD, SAVE and EXPAND requests and
     * to buildLoadIntent, so all of them read and write one saved playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio343565_playlist.json";

    /**
     * Dialog ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism: 2 is the
     * finished track info dialog, 3 the indeterminate progress dialog shown while the info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; it must not
     * collide with the permission request codes 1, 2 and 3, which return through
     * onRequestPermissionsResult instead of onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids name the action to take; onCreateTrackContextMenu puts the track
     * index in the item id, so onContextItemSelected recovers the action from getGroupId and the
     * track from getItemId.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_VIEW_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_TRACK_IN_FOLDER = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    private Playlist playlist = null;
    /**
     * True when the playlist resources need expanding by the playlist manager; it decides between
     * the LOAD request and a direct build in onCreate, is saved across recreation, and makes
     * onStop save the playlist and onRestart resume ads.
     */
    private boolean playlistExpandable = false;
    private MenuItem refreshMenuItem = null;
    /**
     * Set when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu expands the action view once the item is found.
     */
    private boolean progressPending = false;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when this is false.
     */
    private boolean refreshPending = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance = false;
    /**
     * When true and no autoPlayTrack is pending, refreshAdapter or onServiceConnected starts track
     * 0; both reset it after acting.
     */
    private boolean resumePlayback = false;
    /**
     * Passed to AppConfig.getAppName when a share text has to fall back to the app name.
     */
    int streamId = -1;

    /**
     * File names handed to AudioCacheService as soon as the cache service connects: the first
     * through switchToFile, the second through requestLoad.
     */
    private static final String AUDIO_CACHE_DIR = "audio_cache.dat";
    private static final String PODCAST_CACHE_DIR = "Audio343565_cache.dat";

    private AudioService audioService = null;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set just
     * before bindService so onStart does not bind a second time while a bind is in flight; onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound = false;

    private AudioCacheService audioCacheService = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Both tints start as white with 0xDF alpha and are replaced by applyThemeColors; idleTint
     * colours the buttons and texts, activeTint the shuffle and repeat indicators.
     */
    private int idleTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingRequest;

    /**
     * A running cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask = null;

    /**
     * Each flag gates both adding the matching context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The track whose info is being fetched; it is saved as a Parcelable in onSaveInstanceState so
     * a recreated activity knows a fetch was pending, and cleared once the info dialog is about to
     * show.
     */
    AudioItem trackInfoItem;
    /**
     * The background task currently fetching track info; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * The last uri whose metadata fetch failed with code -1 or -3; volatile so a write from the
     * fetch callback is visible to reads on other threads, and it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The root of the inflated track info layout; onPrepareDialog fills its children and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; they are saved and restored individually so a
     * recreated dialog shows the same content without refetching.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    private boolean shareItemVisible = true;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is
     * consumed once by refreshAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Phase of the paused-time blink; true means the next tick shows the time view.
     */
    private boolean blinkState = false;
    // Toggles the current time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is found lazily by setCurrentTime, so a tick before that lookup does
            // nothing.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes consecutive ticks alternate: visible, invisible,
                // visible.
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, so posted runnables run there;
     * showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The last text given to setTrackTitle; compared with the no_track string to tell whether a
     * real title is on screen, and saved across recreation.
     */
    private String statusText;

    private int rotation = -1;

    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track are waiting
     * on a permission answer; -1 in either means nothing is pending, and every completion or
     * refusal path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * The stored preference wins; because getString is given a default, mode is non-null whenever
     * the preferences exist, so the playlist, service and SEQUENTIAL fallbacks apply only if
     * getPreferences returns null. A stored string that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getShuffleMode: the "REPEAT_MODE" preference, defaulting to OFF, then
     * the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named preferences file for shuffle and repeat modes; it is a different file from the one
     * returned by Activity.getPreferences(MODE_PRIVATE), which holds the list position and
     * playback state.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row so refreshAdapter can scroll back to it; nothing is
     * written when the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example an empty list,
            // and is stored as 0 so scrollToPosition later gets a valid index.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // This is Activity.getPreferences, the activity's own file, not the named file used
            // for modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current index are stored only when a playlist exists; the
                    // list index is written either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses activeTint, SHUFFLE keeps the current
     * drawable and uses idleTint, and any other value resets the drawable, applies activeTint and
     * returns before the shared setColorFilter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = idleTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon with activeTint, ONE_TRACK the repeat-one icon with
     * idleTint, ALL_TRACKS the plain icon; every listed case then falls through to the shared
     * setColorFilter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = idleTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = idleTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes are read through the preference-first getters, so the indicators match what was
     * last stored rather than what the service holds.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, then persists
     * it; persisting matters because getRepeatMode reads the preference first, so without it the
     * next read would return the old mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message changes the mode silently; the options-menu path passes null and
        // the indicator tap passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it when SHUFFLE is chosen, then on the
     * service's playlist, redraws the indicator and persists the mode, which getShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        // The service playlist may be a different object from the local one, so it gets the mode
        // separately.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when there is no local playlist or hasSameOrder
            // reports a mismatch. This keeps a playlist shared with the service from being
            // shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator is redrawn even when neither playlist exists, since the stored preference
        // alone decides later reads.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Starts an EXPAND request: a playlist built with the current modes and this activity's class
     * name as id is published through setCurrentPlaylist before the service is started, and the
     * four resource array ids plus the file name travel as extras with SAVE_AFTER_EXPANDING set;
     * the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void loadPlaylistFromResources() {
        final Intent intent = new Intent("com.norbefen.djdangdut.Audio343565.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio343565_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio343565/playlist_795908_547916_343565";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = Audio343565.this.getClass().getName();
        final Playlist pl = expander.build();
        Audio343565_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio343565_track_files);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio343565_track_titles);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio343565_track_descriptions);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio343565_track_types);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved list index. A pending autoPlayTrack wins over resumePlayback, and either starts
     * playback only when the service is stopped or is paused on another playlist; for example
     * autoPlayTrack 3 while the service plays a different playlist starts nothing but is still
     * reset to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // A new adapter receives this activity three times: as context, track click listener and
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio343565));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index comes from savePlaybackState in the activity's own preferences; 0 when
            // nothing was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a service nothing is consumed, so the pending autoPlayTrack
        // or resumePlayback survives until onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePlayback) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // Returning here leaves resumePlayback untouched, which is false anyway in this
                // branch.
                return;
            }
            resumePlayback = false;
        }
    }

    /**
     * Expands the refresh action view right away when the menu item exists; otherwise it records
     * the request in progressPending so onCreateOptionsMenu can expand it once the menu is built.
     */
    private void showRefreshButton() {
        boolean needStart = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needStart = true;
        }
        progressPending = needStart;
    }

    /**
     * Clearing progressPending as well keeps a later onCreateOptionsMenu from restarting the
     * spinner.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Publishes the current playlist to the manager through setCurrentPlaylist before starting the
     * SAVE request, which names the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norbefen.djdangdut.Audio343565.PlaylistManager.action.SAVE", null, this, Audio343565_PlaylistManager.class);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio343565_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing unless the seek bar exists. When the service is on this playlist it sets the
     * bar's maximum to the duration, shows position and total time, fills the title only if none
     * is shown yet, and starts the once-per-second progressRunner while playing; otherwise it
     * disables the bar, resets the times to 0:00 and shows the no_track title.
     */
    private void refreshPlaybackUi() {

        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // title view yet, no status text, or the status is still no_track, so a title
                    // set by a broadcast is not overwritten.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String position;
                    int progress = audioService.getPosition(); // -1 when the position is unknown.
                    // An unknown position (-1) shows as 0:00 with the bar at 0; for example a
                    // position of 75000 is formatted by TimeFormatter and set as the bar progress.
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        position = TimeFormatter.format(progress);
                    } else {
                        progressBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTime(position);
                    String duration;
                    int total = audioService.getDuration(); // -1 when the duration is unknown.
                    if (total != -1) {
                        duration = TimeFormatter.format(total);
                    } else {
                        duration = "0:00";
                    }
                    setTotalTime(duration);
                    if (audioService.isPlaying()) {
                        // Each call queues one runner that reposts itself every 1000 ms while the
                        // service reports playing.
                        progressBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    // With no track loaded, the bar is enabled but left at 0.
                    progressBar.setProgress(0);
                }
                // The listener is set again on each refresh; only user drags seek the service, and
                // only while it plays this playlist, but the current-time label follows the drag
                // either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so they reflect that this playlist is not the one being played.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and isSamePlaylist matches
     * them; most UI updates and every broadcast handler are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                return playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return false;
    }

    /**
     * Stops rescheduling itself once the service reference is gone, the seek bar has been dropped
     * in onStop, or the service is no longer playing.
     */
    private Runnable progressRunner = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                String position;
                int progress = audioService.getPosition(); // -1 when the position is unknown.
                if (progress != -1) {
                    progressBar.setProgress(progress);
                    position = TimeFormatter.format(progress);
                } else {
                    progressBar.setProgress(0);
                    position = "0:00";
                }
                setCurrentTime(position);
            } else {
                return;
            }
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                progressBar.postDelayed(progressRunner, 1000);
            }
        }
    };

    /**
     * Example: title "Song", artist "A", no album, year "1999", and a shareable uri "u" give "Song
     * (A, 1999) u" inside the listening_to string. An empty title falls back to the uri alone. A
     * null item gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                trackTitle = title;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the fields present are joined with ", ", so title "Song" with only
                // album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle +=  ")";
                }
                // The uri is appended only for shareable items, separated by a space after any
                // text.
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can test its length and
        // fall back to the app name.
        final String trackString = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return trackString;
    }

    /**
     * With a non-empty shoutcast record the title gets the stream's song title after a blank line,
     * and a five-line block lists status (online when status is non-zero), current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are set to empty strings here,
     * so onPrepareDialog hides those rows, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        String shoutcastText;
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (shoutcast.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + shoutcast.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcast.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcast.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate)))
                    .toString();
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
     * Clears the running task and the pending item first so onSaveInstanceState no longer stores a
     * fetch in progress, then posts the dialog swap to the handler so it runs on the handler's
     * thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch
                    // creates it afresh and onPrepareDialog runs again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, shoutcast);
                    // A freshly fetched dialog starts at the top; restored dialogs keep the saved
                    // offset instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from the last uri whose metadata fetch failed with
     * -1 or -3; used to skip refetching a stream that failed before.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Requires the cache service to be bound; the path is resolved to its cache location and only
     * the file's existence is checked.
     */
    private boolean isFileCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument, while
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending sound type and track so the asynchronous permission answer can find
     * them. With storage permission already granted the sound is set at once, mapping 1 to
     * ringtone, 2 to notification and 3 to alarm, and the pending state is cleared; otherwise the
     * permission is requested, after a rationale dialog when the system asks for one.
     */
    private void requestWriteAndSave(final int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user *asynchronously* -- do not block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code stored in permissionRequestCode is reused, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audio343565.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale clears the pending request so a later
                                // permission answer cannot act on a stale track.
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, that the device has telephony; the first
     * failing check shows a long toast. When all pass, SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, Audio343565.this.getSoundTypeName(soundType));
                        Toast toast = Toast.makeText(Audio343565.this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        boolean canUse = hasTelephony();
                        if (! canUse  &&  (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast toast = Toast.makeText(Audio343565.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent serviceIntent = new Intent(Audio343565.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(Audio343565.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(Audio343565.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, Audio343565.this.getSoundTypeName(soundType));
            Toast toast = Toast.makeText(Audio343565.this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only a phone type of PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean canUse = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return canUse;
    }

    /**
     * From Android M (API 23) writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; on older versions the check is skipped and true is returned.
     */
    private boolean canWriteSettings() {
        boolean canAccess;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canAccess = Settings.System.canWrite(this);
        } else {
            canAccess = true;
        }
        return canAccess;
    }

    /**
     * Stores the pending request and asks for confirmation before opening the system
     * write-settings screen for this package; the outcome returns through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which continues with requestWriteAndSave using the stored code
     * and track.
     */
    private void requestWriteSettingsFor(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

    /**
     * The view is looked up once and cached; if the layout has no such view every call is a no-op.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The pause button is shown only when the service is playing this playlist, so a service
     * playing another playlist still shows play here; exactly one of the two buttons is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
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
     * statusText is recorded even when the title view is missing, so the text survives into saved
     * state and later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hands newPlaylist to the service while carrying over its position. If the service playlist
     * differs from the current local one and is not the same playlist as newPlaylist, it returns
     * without touching the service. Otherwise the current track is the service's index if that
     * still points at the service's current item, else a search of newPlaylist by item and then by
     * uri; for example a service index of -1 with the current uri at position 2 of newPlaylist
     * sets index 2.
     */
    private void mergePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepareForMerge runs before the comparisons below.
                Playlist.prepareForMerge();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            track = newPlaylist.indexOf(current);
                            if (track == -1) {
                                track = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist,
                // including when the index work above was skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The time view is forced visible, since the blink may have stopped in its invisible phase.
     */
    private void stopBlinking() {
        if ((blinker != null)  &&  (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        if (message != null  &&  message.length() > 0) {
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
     * Moves the local cursor, then, only with a connected service, gives it this playlist with
     * startIndex 0 and autoStart off and starts its play action with the track index; startService
     * precedes any bind so the service is both started and bound. titleView is cleared so the next
     * refresh looks it up again, and the UI is refreshed now if bound or after the bind completes.
     */
    private void playTrackAt(int position) {

        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        item = null;
        // The item is read from the adapter, not the playlist, and recyclerView must exist here
        // because it is used without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", position);
                startService(intent);

                titleView = null;
                if (! serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Views are cached on first lookup; onStop drops titleView and progressBar so they are looked
     * up again after a restart.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resourceId = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String subject = getString(resourceId);
        return subject;
    }

    /**
     * -1 means the idle tint comes from the toolbar theme. If the theme attribute is 0, the
     * previous idleTint stays. activeTint is the theme's dimmed form of idleTint and is used only
     * for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // With no toolbar theme attribute the earlier idleTint stays and the color argument is
            // not used further.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
                idleTint = color;
            }
        } else {
            idleTint = color;
        }
        // activeTint starts equal to idleTint and is replaced by the dimmed form only when a
        // toolbar theme resolves.
        activeTint = idleTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, toolbarTheme), idleTint);
        }
        ImageView ib;
        // Play, pause, previous, next and the three text views take idleTint, while the two mode
        // indicators take activeTint.
        ib = (ImageView)findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView)findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(idleTint);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(idleTint);
        }
        ib = (ImageView)findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView)findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(idleTint);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio343565_activity_title);
    }

    /**
     * Gives "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides reachability for the "material" key.
        return (reachabilityChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, since the layout searched below is set up by it.
        super.onCreate(savedInstanceState);

        // The broadcast manager is obtained here because onStart registers the receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio343565_activity_title);

        final int layoutId = R.layout.music_controls;
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(layoutId);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(NO_ID);
            final View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The transport buttons and both indicators all route to onClick, which tells them apart
        // by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Several later methods call recyclerView.getAdapter() without a null check, so the layout
        // must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or being prepared.
        boolean trackInfoPending;
        // The keys read here must match those written in onSaveInstanceState; a saved pending item
        // also counts as pending track info.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key spelling "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // The saved title is shown right away so it does not flash to empty before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a recreated activity does not replay
        // an auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePlayback = false;
        // When the manager is idle, an expandable playlist is requested through LOAD with a
        // maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while a track info
        // dialog is showing or pending; a non-expandable playlist is built directly from the four
        // resource arrays and shown at once. While the manager is still busy, the expandable flag
        // is recomputed only on first creation and the spinner resumes if it is expanding.
        if (! Audio343565_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio343565_track_types, R.array.Audio343565_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                long maxAge = 0;
                if (!showingTrackInfo  &&  !trackInfoPending) {
                    maxAge = 86400000L;
                }
                final Intent service = new Intent("com.norbefen.djdangdut.Audio343565.PlaylistManager.action.LOAD", null, Audio343565.this, Audio343565_PlaylistManager.class);
                service.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                service.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(service);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio343565/playlist_795908_547916_343565";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio343565_track_files, R.array.Audio343565_track_titles, R.array.Audio343565_track_descriptions, R.array.Audio343565_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = Audio343565.this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio343565_track_types, R.array.Audio343565_track_files);
            }
            if (Audio343565_PlaylistManager.isExpanding(Audio343565.this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the idle tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position current even if the process is killed
        // afterwards.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and restore falls back to 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are resumed only on restarts of an expandable playlist.
        if (playlistExpandable) {
            AdManager.resumeAds();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent;

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start; the bind intent uses the START action with player type 0,
        // and BIND_AUTO_CREATE creates the service if it is not running.
        if ((! serviceBound) && (! serviceBindRequested)) {
            serviceBindRequested = true;
            intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a start/stop cycle never registers one twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService is not cleared in onStop, so on a restart this draws from the previously
        // bound service until onServiceConnected runs again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only for expandable playlists and not while a save is already
        // running.
        if (playlistExpandable && ! Audio343565_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is also done when a bind was only requested, and both flags are cleared so the
        // next onStart binds anew.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The cached views are dropped, which also stops progressRunner from rescheduling itself.
        titleView = null;
        progressBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity's layout is audio_main.
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled with interruption, and the pending item is cleared.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Dropping the service reference makes any late progressRunner tick return at once.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is about to show, including after recreation, so both
        // cases rebuild their state from the fields rather than from the dialog.
        switch (id) {

            case DIALOG_TRACK_INFO:

                // Each section (heading, divider and text) is shown only when its value is
                // non-empty and hidden as a whole otherwise; an empty title shows
                // track_has_no_title instead.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView tv;
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading, line;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restore is posted so it runs after the views are laid out
                                // with the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch for trackInfoItem, so recreating the
            // dialog after a restart restarts the fetch. Live streams get shoutcast metadata
            // unless their uri failed before, while other tracks are probed as an asset file or as
            // a stream; every route ends in showTrackInfo, which swaps the progress dialog for the
            // info dialog.
            case DIALOG_GETTING_TRACK_INFO:

                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNotLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            final MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                                @Override
                                public void onResult(final ShoutcastInfo shoutcast) {
                                    showTrackInfo(item, shoutcast);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -1 and -3 keep the uri, so its status is not
                                    // asked for again.
                                    if ((code == -1) || (code == -3)) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        } else {
                            // A stream known to fail goes straight to the dialog with an empty
                            // record, so no shoutcast block is shown.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo ignored) {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The asset path is relative to the playlist folder when one is
                                // set: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if ((folder != null) && !("".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor desc = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[] { desc });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With nothing to fetch the progress dialog is removed again; the removal is
                    // posted because onPrepareDialog runs while the dialog is being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear the flag, so a later save no longer records
                            // an open dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog pd;
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running task, forgets the pending item and
                        // removes the dialog so it is rebuilt next time; with no task running only
                        // the default cancel happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only the write-settings round trip is handled here; once granted it continues to the
        // storage-permission step with the stored code and track, and a refusal clears the pending
        // request. super is called in every case.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1)&&(pendingRingtoneIndex != -1)) {
                    requestWriteAndSave(permissionRequestCode, pendingRingtoneIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm as in requestWriteAndSave; an
        // empty or denied result does nothing, other codes go to super, and the pending request is
        // cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon when visible and removed
        // otherwise.
        if (shareItemVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered so showRefreshButton can expand it, and a spinner
        // requested before the menu existed is started now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Check marks are recomputed from the stored modes each time the menu opens: SEQUENTIAL marks
     * shuffle off, any other mode marks it on, and the repeat entry matches OFF, ONE_TRACK or
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        SubMenu sub;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            sub = mi.getSubMenu();
            if (sub != null) {
                shuffleMode = getShuffleMode();
                MenuItem setting = sub.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (setting != null) {
                    setting.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            sub = mi.getSubMenu();
            if (sub != null) {
                MenuItem setting;
                int resourceId;
                resourceId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                setting = sub.findItem(resourceId);
                if (setting != null) {
                    setting.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before re-expanding so refreshAdapter can scroll back
                // to it.
                savePlaybackState();
                loadPlaylistFromResources();
                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:

                // This entry shows the no_current_track toast whatever is playing.
                Toast toast = Toast.makeText(Audio343565.this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                consumed = true;
                break;

            case R.id.shuffle_mode_off:

                // The shuffle entries leave consumed false, so the item is also passed on to
                // super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:

                // Repeat entries act only when a playlist is loaded; with none they fall through
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.share:

                // The share text is chosen in order: the service's now-playing text (ignored if it
                // is no_track) plus a shareable uri, then the local playlist's current item, then
                // the app name; for example a service showing "Song" for a shareable item with uri
                // "u" shares the listening_to text for "Song" followed by " u".
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && ! title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isShareable()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += item2.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackTitle = buildNowPlayingText(currentItem);
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppConfig.getAppName(this, streamId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio343565.this, audioService.getClass());
                    Audio343565.this.startService(intent);
                }
                consumed = true;
                break;

            default:
                break;
        }
        if (consumed) {
            return (true);
        }
        boolean superResult = super.onOptionsItemSelected(item);
        return ((superResult) ? true : false);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local playlist to the service first, then plays its
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,Audio343565.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                    Audio343565.this.startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio343565.this, audioService.getClass());
                    Audio343565.this.startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio343565.this, audioService.getClass());
                    Audio343565.this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on another playlist, previous and next only move the local
                // cursor and redraw the rows; otherwise the service is told to move.
                if (! isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio343565.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    // isPlayingCurrentPlaylist returned true, which requires a non-null
                    // audioService, so the dereference here is guarded.
                    intent = new Intent(audioService.getPreviousAction(), null, Audio343565.this, audioService.getClass());
                    Audio343565.this.startService(intent);
                }
            }
            else if (id == R.id.next) {
                if (! isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio343565.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    intent = new Intent(audioService.getNextAction(), null, Audio343565.this, audioService.getClass());
                    Audio343565.this.startService(intent);
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two shuffle modes with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode){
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

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference may yield null, which the checks below allow for before using
            // the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Reconnecting to a paused playback of this playlist restarts the blink.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playState = audioService.getState();
                if (playState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets the local playlist; when both hold the same playlist the
                // activity adopts the service's instance, so afterwards both share one Playlist
                // object and index changes by either are seen by both.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending auto-play is handled here as well as in refreshAdapter, whichever finds
                // both a playlist and a service first; here the track starts without checking the
                // service's state.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                } else if (resumePlayback) {
                    playTrackAt(0);
                    resumePlayback = false;
                }
            }
            // The indicators are redrawn from the stored modes whether or not a playlist exists.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The audio cache file is selected before the podcast cache is requested.
            audioCacheService.switchToFile(AUDIO_CACHE_DIR);
            audioCacheService.requestLoad(PODCAST_CACHE_DIR);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with what the service is playing, then redraws the list if anything changed. The activity
     * field must be assigned before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio343565 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changedState = false;
            // Nothing is done without both a playlist and a connected cache service; the result is
            // then false and no redraw happens.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean synchronize = CachePreferences.isCacheEnabled();
                boolean autostart = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current track so no row matches it.
                    AudioItem current = (isPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        // Cancellation is checked once per item, so onStop's cancel stops the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item;
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean isCurrent;
                            String uri = item.uri;
                            isCurrent = item.isSameTrack(current);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag survives only with cache sync enabled and the file
                                // present; for example sync on but the file deleted clears the
                                // flag and marks a change. A downloaded item without the flag gets
                                // it when the file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(synchronize && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changedState = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (synchronize && activity.isFileCached(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changedState = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not a live stream starts downloading; a PLAYING or STREAMING
                                // record on any track other than the service's current one is set
                                // to STOPPED.
                                if (autostart && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (! isPlaylist || ! isCurrent) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changedState = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left alone when stopped.
                            if (isPlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    boolean isPaused = activity.audioService.isPaused();
                                    if (! isPaused) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, state);
                                changedState = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-flag reconciliation above is done, with no
                    // playback states changed.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item;
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (synchronize && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (synchronize && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedState = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return (new Boolean(changedState));
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedState = (Boolean) result;
            // The list is redrawn only for a completed run that changed something.
            if (!isCancelled() && changedState && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the local one, an
     * unsaved one is rebuilt from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService service = Audio343565.this.audioService;
                // Decided before the local playlist is replaced: true when the service exists and
                // either has no playlist or holds the same playlist as the old local one; a null
                // service gives false.
                boolean replaced = true;
                if (service == null || (service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))) {
                    replaced = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio343565_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The manager's playlist takes the stored modes, is merged with the service's
                    // position and state, shown, and saved back.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (replaced) {
                        // replaced implies the service was non-null when checked, so audioService
                        // is set here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        AudioService.PlaybackState playState = audioService.getState();
                        if (playState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding the resources, which
                // shows the spinner.
                loadPlaylistFromResources();
            } else if ("com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService service = Audio343565.this.audioService;
                boolean replaced = true;
                if (service == null || (service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))) {
                    replaced = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio343565_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (replaced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no expanded playlist was available.
                hideRefreshButton();
            } else if (!"com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norbefen.djdangdut.Audio343565.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown value.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the service's title, the pause button and a reset position;
                    // Stopped resets the bar and times and clears the title unless it already
                    // reads no_track; Playing runs a full refresh, which also restarts
                    // progressRunner; Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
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
                // Rows are redrawn after every state change so they follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The bar and time label jump to the SEEK_POSITION extra, 0 when it is
                    // missing.
                    int seekPosition = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    String position = TimeFormatter.format(seekPosition);
                    setCurrentTime(position);
                }
            } else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and a real title is already on screen.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {
                // The error message replaces the title when present.
                String error = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Every entry gets the track index as its item id and the action as its group id; the
        // track info entry is added only when the item exists, and the ringtone entry only on
        // devices with telephony.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_VIEW_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A NO_ID item id is not a track entry and goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex == NO_ID) {
            return super.onContextItemSelected(item);
        }
        int category = item.getGroupId();
        switch (category) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Sound actions use request codes 1, 2 and 3; without the write-settings grant
                    // that is asked for first, and the storage permission follows from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestWriteAndSave(1, trackIndex);
                    } else {
                        requestWriteSettingsFor(1, trackIndex);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSave(2, trackIndex);
                    } else {
                        requestWriteSettingsFor(2, trackIndex);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSave(3, trackIndex);
                    } else {
                        requestWriteSettingsFor(3, trackIndex);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    String trackTitle = "";
                    Intent intent = null;
                    if (playlist != null) {
                        // Sharing uses the selected row's item, falling back to the app name when
                        // the item yields no text.
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            trackTitle = buildNowPlayingText(item2);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppConfig.getAppName(this, streamId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast toast = Toast.makeText(Audio343565.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio343565.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case MENU_GROUP_VIEW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The track is stored before showDialog because onPrepareDialog starts the
                        // fetch for trackInfoItem.
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_TRACK_IN_FOLDER:
                playTrackAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem cacheTrack = playlist.getItem(trackIndex);
                    if ((cacheTrack != null) && cacheTrack.isDownloadable() && (! cacheTrack.type.isLiveStream())) {
                        // Builds a PLAY PendingIntent carrying the track index, player type 0, the
                        // playlist id, the manager's action prefix, the title when non-empty, and
                        // a pending load intent for the saved playlist file; each PendingIntent
                        // gets its own request code from IdGenerator.next(). A bound cache service
                        // receives it directly, otherwise a DOWNLOAD intent with AUTOPLAY true
                        // carries it.
                        int messageId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = cacheTrack.title;
                        Intent action = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this, AudioService.class);
                        action.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
                        action.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            action.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", pl.id);
                        }
                        action.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio343565_PlaylistManager.getActionPrefix());
                        if ((title != null) && ! title.isEmpty()) {
                            action.putExtra("com.norbefen.djdangdut.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio343565_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        action.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, messageId, action, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheTrack.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", cacheTrack.uri);
                                intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                                intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", pendingIntent);
                                Audio343565.this.startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(Audio343565.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadTrack = playlist.getItem(trackIndex);
                    if ((downloadTrack != null) && downloadTrack.isDownloadable() && (! downloadTrack.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            // With no bound cache service the download goes through a
                            // started-service intent with AUTOPLAY false.
                            audioCacheService.downloadFile(downloadTrack.uri);
                        } else {
                            Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", downloadTrack.uri);
                            intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                            Audio343565.this.startService(intent);
                        }
                    }
                }
                return true;
            case MENU_GROUP_REMOVE_FROM_CACHE:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioCache = playlist.getItem(trackIndex);
                    if (audioCache != null) {
                        audioCacheService.cancelDownload(audioCache.uri);
                    }
                }
                return true;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    Audio343565.this.startService(intent);
                }
                return true;
            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    Audio343565.this.startService(intent);
                }
                return true;
            case MENU_GROUP_RESET_POSITION:
                // The current track of the playing playlist is also sought to 0, while any other
                // track has only its stored progress reset; the rows are redrawn when either
                // happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem deleteTrack = playlist.getItem(trackIndex);
                    if (deleteTrack != null) {
                        if (audioCacheService != null) {
                            // With no bound cache service the delete request goes through a
                            // started-service DELETE intent.
                            audioCacheService.deleteCache(deleteTrack.uri);
                        } else {
                            Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", deleteTrack.uri);
                            Audio343565.this.startService(intent);
                        }
                    }
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int idleColor) {
        // A color of -1 leaves the controls background as it was, while idleColor is passed on,
        // where -1 means the idle tint comes from the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(idleColor);
    }

}
