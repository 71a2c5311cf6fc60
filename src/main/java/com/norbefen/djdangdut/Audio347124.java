/*
 * Shows one audio playlist in a RecyclerView, plays it through a bound AudioService and keeps the
 * screen in step with that service through local broadcasts. The list is either built at once from
 * resource arrays or loaded and expanded by Audio347124_PlaylistManager, whose broadcasts replace
 * `playlist` and hand it to the service. The service can report a list that belongs to another
 * screen, so most UI updates first check isPlayingCurrent. onStart binds the service and registers
 * the receivers, and onStop undoes both. The list and the service can arrive in either order, so
 * onServiceConnected and the playlist receiver both reconcile the two lists. Setting a track as a
 * sound may pass through a system write-settings screen and then a storage permission request; the
 * chosen action and track wait in pendingType and pendingPosition.
 */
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
 * The screen is its own listener for the control buttons, for track clicks and for the row context
 * menus that PlaylistAdapter creates, so all three paths end up in playTrack or in the
 * context-item switch.
 */
public class Audio347124 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set in onCreate. refreshList uses it to restore the saved scroll position, and savePrefs
     * uses it to read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when Playlist.isExpandable reports that the resource tracks must be expanded by the
     * playlist manager. It decides whether onCreate loads or builds the list, whether onStop saves
     * it and whether onRestart resumes ads; it is kept across recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists and is
     * saved so that a recreated screen keeps the item.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshProgress when the refresh item does not exist yet; onCreateOptionsMenu
     * shows the progress once it has found the item, and hideRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;

    static private boolean firstRun = true;
    private boolean retainingInstance;
    /**
     * A single static checker serves every instance. isParentReachable asks it whether this
     * screen's first parent class differs from its own class.
     */
    private static ParentChecker reachabilityHelper = new ParentChecker();
    /**
     * -1 tells AppConfig.getAppName to use the app_name resource instead of a given string id.
     */
    int appIndex = -1;
    private int displayRotation = -1;

    /**
     * The texts that the track info dialog shows. fillTrackInfo sets them, and they are written to
     * and read from the instance state so that an open dialog survives recreation.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched; it is non-null only while a request is pending. It is
     * saved as "GettingTrackInfo", and onCreate treats a restored value as a fetch still in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is open. The dialog's OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * The fetch task that is running, if any. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * The vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live
     * scroll view, and onPrepareDialog restores it after layout.
     */
    int infoScrollY;
    /**
     * The stream uri that differsFromLastBadHtml compares against; it is saved as "LastBad7Html".
     * The field is volatile, so a value written on one thread is seen on any other.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows. After onServiceConnected it can be the same object as the
     * service's list, so index changes made here are then seen by the service as well.
     */
    private Playlist playlist;


    /**
     * The last text given to setTrackTitle, including the no_track string. The receivers compare
     * it with no_track to decide whether a stopped track's title is blanked, and it is saved as
     * "StatusText".
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The set-as action and the track position that wait for a permission; -1 in both means
     * nothing is waiting. startSetAs and requestWriteSettingsThenSet set them, and the permission
     * results and cancels reset them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;


    /**
     * The refresh menu item. It is null before the menu exists and whenever needRefreshAction is
     * false; showRefreshProgress and hideRefreshProgress act on it only when it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * read only on a fresh start, and onServiceConnected or refreshList, whichever can play first,
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback from track 0 once the service and the list are both ready. onCreate resets
     * it to false, and the autoplay paths clear it after playing.
     */
    private boolean autoPlayPending;

    // Context menu groups; the first three also serve as permission request codes
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    /**
     * The remaining group ids are checked in onContextItemSelected. Each must differ from 1–3 and
     * from the others, because the group alone selects the action.
     */
    private static final int TYPE_SHARE = 4;
    private static final int TYPE_TRACK_INFO = 6;
    private static final int TYPE_CACHE = 11;
    private static final int TYPE_DOWNLOAD = 12;
    private static final int TYPE_CANCEL_QUEUED = 13;
    private static final int TYPE_PLAY = 14;
    private static final int TYPE_PLAY_FROM_BEGINNING = 15;
    private static final int TYPE_PAUSE = 16;
    private static final int TYPE_STOP = 17;
    private static final int TYPE_TRACK_RESET = 18;
    private static final int TYPE_DELETE_CACHE = 19;
    /**
     * The request code of the write-settings screen started by requestWriteSettingsThenSet;
     * onActivityResult matches it. It differs from 1–3, which are used as permission request
     * codes.
     */
    private static final int TYPE_CHECK_WRITE_PERMISSION = 50;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is reused by showToast, so quick mode changes replace the text on screen
     * instead of queueing more toasts.
     */
    private Toast toast = null;

    /**
     * The colour of active controls and of the dimmed mode icons. These values hold only until
     * applyThemeColor runs at the end of onCreate and again from onToolbarSwatchReady.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * serviceBound is set in onServiceConnected and serviceBinding when bindService is called.
     * onStart binds only when both are false, so a bind already under way is not repeated, and
     * onStop clears both after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set through cacheConnection. When it is null, the download and delete actions send intents
     * to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    /**
     * Each receiver is non-null only while it is registered, between onStart and onStop; the null
     * checks in onStart stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so that it does not touch the list after the screen stops.
     */
    private CacheSyncTask syncTask;

    /**
     * These switches decide which set-as and share entries onCreateTrackContextMenu adds; the
     * selection handler checks them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private int toolbarColor;

    /**
     * The visibility that the next blink tick applies to timeCurrent. Each tick applies it and
     * then flips it, so starting from false the time hides, then shows, then hides again, which
     * makes a paused position blink.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrent;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Runs work on the main thread: the results of track info fetches and the error toast are
     * posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Draws the playback position once a second. It reposts itself through the seek bar only while
     * the service reports isPlaying, so the loop ends by itself on pause or stop; a position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;

            int currentPos = audioService.getPosition();
            if (currentPos != -1)
            {
                seekBar.setProgress(currentPos);
                setTimeCurrent(TimeFormatter.format(currentPos));
            }
            else
            {
                seekBar.setProgress(currentPos);
                setTimeCurrent("0:00");
            }
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private TextView timeTotal;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI changes. Every broadcast is dropped unless the
     * service's list is this screen's list, so playback started from another screen leaves this
     * one alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) return;

            // The state arrives as an enum name; valueOf throws for a null or unknown name, so the
            // service must send one of the PlaybackState names.
            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // On stop, the title is blanked unless it already shows no_track; that
                    // no_track text stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The title shows the new track's text at once, and the seek bar and time
                    // start again at zero before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    // A paused track makes the current time blink; Playing, Preparing and Stopped
                    // call stopBlink to end it.
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn after each state change so that the current row's state is
                // shown.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Takes in the playlist manager's results. The playlist itself is read from the manager's
     * static current playlist, not from the intent, so only the action and the status extra come
     * with the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before `playlist` is replaced, so it compares the service's
                // list with the old list. Without a service it is false; when the service has no
                // list, or has a list that isSamePlaylist as the old one, it is true; when it has
                // another list it is false.
                boolean refreshCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The saved repeat and shuffle choices replace the ones stored in the loaded file,
                // so the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio347124_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is located in the new list before the list is
                    // drawn, so the playing row is correct on the first draw.
                    syncPlaybackTrack(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());
                    // The loaded list is saved again at once, so the stored file carries the
                    // applied modes.
                    savePlaylist();
                    if (refreshCurrent) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 each time the service is given a list; every
                        // call to setPlaylist in this class is followed by this reset.
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }

            // The manager found no stored playlist it could use, so the tracks are expanded from
            // the resource arrays instead; the result comes back as PLAYLIST_EXPANDED.
            if ("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED but without saving here, because expandPlaylist asks
            // the manager to save after expanding. The refresh progress is hidden even when no
            // playlist came back.
            if ("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio347124_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaybackTrack(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());
                    if (refreshCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }

            if ("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // A status name that is not a PlaylistStatus constant makes valueOf throw. Only
            // ERROR_EXPANDING needs a UI change, because it ends a refresh that is showing
            // progress.
            if ("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The service object is taken from the binder's serviceReference and can be null, which the
     * following checks allow for.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrent()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles the two lists. When the service holds a non-empty list that
            // isSamePlaylist as ours, this screen adopts the service's object so both share one
            // index and one state. When the service holds nothing, it is given our list without
            // autostart. When it holds another non-empty list, it is left as is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending autoplay is done here because playTrack needs the service. An explicit
                // track wins over the plain pending flag, which plays from track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are drawn only now, after the service has had the chance to adopt or hand
            // over a list.
            updateShuffleIcon(getShuffleModePref());
            updateRepeatIcon(getRepeatModePref());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is told to switch to one data file and then to load another,
     * in this order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Audio347124_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the track position and the group id carries the action;
     * onContextItemSelected depends on both. An invalid position gives a menu with no items.
     * Without an item the header falls back to a generic title and the track info entry is left
     * out. The ringtone entry appears only on a device with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio347124_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The first name in this array is the Up target: ParentChecker compares it with this class,
     * and the base class starts it as an Intent.
     */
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
        // True only for the "material" style and only when the first parent class is not this
        // class itself.
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the system write-settings screen, the decision rests on canWriteSettings and not on
     * resultCode. When writing is now allowed and a request is waiting, startSetAs continues with
     * the storage permission step; otherwise the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case TYPE_CHECK_WRITE_PERMISSION:
                if (canWriteSettings()) {
                    if (this.pendingType != -1 && this.pendingPosition != -1) {
                        startSetAs(this.pendingType, this.pendingPosition);
                    }
                } else {
                    this.pendingType = -1;
                    this.pendingPosition = -1;
                }
            break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this screen's list and starts it at the list's current index, or at 0
     * without a list. Pause and stop go to the service only while it is bound. Previous and next
     * act on the service when it is playing this list; otherwise they move only the local index
     * and redraw the rows. The duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;
        }
        if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatModePref();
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track position and the group id the action type, as set in
        // onCreateTrackContextMenu.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Downloads the track and plays it when the download ends. The play PendingIntent
            // carries the index, the playlist id, the manager prefix, the title when there is one,
            // and a second PendingIntent that reloads the stored playlist. Each PendingIntent gets
            // its own IdGenerator request code, so neither replaces the other.
            case TYPE_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int intentRequestCode = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String trackTitle = item.title;
                        Intent playbackIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", position);
                        playbackIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playbackIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playbackIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio347124_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playbackIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio347124_PlaylistManager.createLoadIntent(this, "Audio347124_playlist.json");
                        PendingIntent loadLatestPlaylist = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playbackIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT", loadLatestPlaylist);
                        PendingIntent playIntent = PendingIntent.getService(this, intentRequestCode, playbackIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true gives the same request to
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", item.uri);
                                intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                                intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        } else {
                            // The menu event counts as handled even though nothing started, so the
                            // default handler does not also run.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } break;
            // Downloads without autoplay. Live streams and items that are not downloadable fall
            // through to the final return true with nothing done.
            case TYPE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", item.uri);
                            intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
            } break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case TYPE_CANCEL_QUEUED: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
            } break;
            // Only the item is stored and the progress dialog shown; onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
            case TYPE_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } break;
            // The share text comes from describeTrack; when that is empty, a listening_to line
            // with the app name is used. A missing item or playlist shows a toast and starts
            // nothing.
            case TYPE_SHARE: {
                if (shareEnabled) {
                    String shareText = "";
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            shareText = describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppConfig.getAppName(this, this.appIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            } break;
            case TYPE_PLAY:
            case TYPE_PLAY_FROM_BEGINNING: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            } break;
            // Pause and stop from a row act only when the service holds this list and the row is
            // its current track; any other case breaks and still reports the event as handled.
            case TYPE_PAUSE: {
                if (this.audioService == null) break;
                if (this.playlist == null) break;
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) break;
                if (!this.playlist.isCurrentIndex(position)) break;
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
                return true;
            }
            case TYPE_STOP: {
                if (this.audioService == null) break;
                if (this.playlist == null) break;
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) break;
                if (!this.playlist.isCurrentIndex(position)) break;
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
                return true;
            }
            // For the current track the service seeks to 0 and the cached progress is reset; for
            // any other track only the cached progress is reset, which needs the cache service.
            // Rows are redrawn only when something changed.
            case TYPE_TRACK_RESET: {
                if (this.audioService != null && this.playlist != null) {
                    boolean needsUpdate = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        needsUpdate = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            } break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case TYPE_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
            } break;
            // Setting a sound takes two checks: write-settings access first, here or after
            // requestWriteSettingsThenSet, and then the storage permission in startSetAs.
            case TYPE_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetAs(TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSet(TYPE_RINGTONE, position);
                    }
                    return true;
                }
            } break;
            case TYPE_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetAs(TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenSet(TYPE_NOTIFICATION, position);
                    }
                    return true;
                }
            } break;
            case TYPE_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetAs(TYPE_ALARM, position);
                    } else {
                        requestWriteSettingsThenSet(TYPE_ALARM, position);
                    }
                    return true;
                }
            } break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already set the layout through setContentView(), so the views
        // below can be looked up.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio347124_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With the inflated id set to View.NO_ID the inflated controls keep the ids from their
            // own layout, which the lookups below depend on.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached, for example by setTrackTitle-related lookups, so they
        // are looked up only when still null.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info request was pending before recreation; it forces the playlist load
        // below to use a maximum age of 0.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated screen does not start
        // the same track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading, no second load is sent; the result still arrives
        // through the broadcast receiver. A restored screen keeps its saved flags instead of
        // working them out again.
        if (Audio347124_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio347124_track_types, R.array.Audio347124_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio347124_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio347124_track_types, R.array.Audio347124_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 24*3600*1000 is 86,400,000 milliseconds, one day; it becomes 0 while track info
                // is shown or pending.
                long maxPlaylistAge = this.showingTrackInfo || gettingInfo ? 0 : 24*3600*1000;
                Intent loadIntent = new Intent("com.norbefen.djdangdut.Audio347124.PlaylistManager.action.LOAD", null, this, Audio347124_PlaylistManager.class);
                loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347124_playlist.json");
                loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                startService(loadIntent);
            } else {
                // A list that needs no expanding is built here from the resource arrays, with the
                // saved modes and this class name as its id, and is drawn at once.
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.path = "Audio347124/playlist_795908_547916_347124";
                e = e.fromResources(this, R.array.Audio347124_track_files, R.array.Audio347124_track_titles, R.array.Audio347124_track_descriptions, R.array.Audio347124_track_types);
                e.source = Playlist.PlaylistSource.AUTOMATIC;
                e.shuffleMode = getShuffleModePref();
                e.repeatMode = getRepeatModePref();
                e.playlistId = getClass().getName();
                this.playlist = e.build();
                refreshList();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // The rotation at creation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * The info dialog keeps infoView so that onPrepareDialog can fill it each time it is shown; OK
     * and cancel both clear showingTrackInfo. Cancelling the progress dialog stops a running
     * fetch, forgets the item and removes the dialog so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
            } break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            } break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio347124.this.infoTask != null) {
                            Audio347124.this.infoTask.cancel(true);
                            Audio347124.this.infoTask = null;
                            Audio347124.this.trackInfoItem = null;
                            Audio347124.this.removeDialog(Audio347124.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
            } break;
        }
        return dialog;
    }

    /**
     * The share item is always shown as an action (2 is SHOW_AS_ACTION_ALWAYS). The refresh item
     * is kept and stored only when needRefreshAction is set, and a progress request made before
     * the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The base class calls this one second after onCreate; the content ad layout is looked up and
     * ads are loaded again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Runs before the base class removes its delayed ad callback. It cancels a pending fetch,
     * stops the blink and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;

        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffle;
        switch (item.getItemId()) {
            // The scroll position and playback state are saved before the list is rebuilt from the
            // resources.
            case R.id.refresh: {
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
            } break;
            // With a service track, the share text is listening_to with the now-playing text, plus
            // the uri after a space when the item is shareable. For example, text "X" and
            // shareable uri "u" give listening_to("X") + " u". Without a service track the local
            // current item goes through describeTrack, and an empty result falls back to the app
            // name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, this.appIndex));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(sendIntent);
                consumed = true;
            } break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
            } break;
            case R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
            } break;
            // The shuffle items leave consumed false, so the base handler also sees them.
            case R.id.shuffle_mode_off: {
                consumed = false;
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
            } break;
            case R.id.shuffle_mode_on: {
                consumed = false;
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
            } break;
            // The repeat items act only with a playlist; without one the event goes on to the base
            // handler.
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    consumed = true;
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    consumed = false;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    consumed = true;
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    consumed = false;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    consumed = true;
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    consumed = false;
                }
            } break;
            default: {
                consumed = false;
            } break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Saves the scroll position, the playback state and the current index each time the screen is
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
            } break;
            // Each section (artist, album, year, stream status, description) is shown only when
            // its text is non-empty, and is hidden with its heading and line otherwise. A missing
            // title shows the track_has_no_title string.
            case DIALOG_TRACK_INFO: {
                if (!this.showingTrackInfo) break;
                if (this.infoView == null) break;
                TextView titleText = (TextView)this.infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.infoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.infoView.findViewById(R.id.album_heading);
                View albumLine = this.infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.infoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.infoView.findViewById(R.id.year_heading);
                View yearLine = this.infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.infoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoView.findViewById(R.id.description_line);
                TextView descriptionText2 = (TextView)this.infoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText2 != null) {
                        descriptionText2.setText(this.infoDescription);
                        descriptionText2.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post, after the dialog has laid out its
                        // text, so that scrollTo has a height to scroll in.
                        final ScrollView scroll = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, Audio347124.this.infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText2 != null) {
                        descriptionText2.setVisibility(View.GONE);
                    }
                }
            } break;
            // Preparing the progress dialog starts the fetch. Live streams get stream metadata,
            // assets are read through a file descriptor, and other items go through
            // StreamInfoTask.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // The stream is queried unless differsFromLastBadHtml returns false for
                        // its uri; in that case empty metadata is shown at once. After a query
                        // that found no status page or no readable status its uri is kept in
                        // lastBadHtml.
                        if (differsFromLastBadHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackResultListener(this, trackInfoItem));
                            this.infoTask = metadataTask;
                            metadataTask.execute(trackInfoItem.uri);
                        } else {
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = trackInfoItem;
                        // The tags' artist, album and year are shown under the item's own title.
                        TrackInfoListener infoSource = new TrackInfoCallback(this, trackInfoItem);
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoSource);
                            this.infoTask = assetTask;
                            try {
                                AssetFileDescriptor fd;
                                String filename = trackInfoItem.uri;
                                // Asset path is folder + "/" + filename when the playlist has a
                                // folder, e.g. folder "a" and file "b.mp3" open "a/b.mp3";
                                // otherwise the file name is opened from the asset root. Without
                                // a playlist yet, the asset root is used too.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder)) {
                                    fd = getAssets().openFd(filename);
                                } else {
                                    fd = getAssets().openFd(folder + "/" + filename);
                                }
                                assetTask.execute(fd);
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                this.infoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, trackInfoItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(infoSource);
                            this.infoTask = streamTask;
                            streamTask.execute(trackInfoItem.uri);
                        }
                    }
                } else {
                    // No request is pending (one lost on a restart): the progress dialog goes and
                    // a toast tells that there is no track info.
                    if (this.handler != null) {
                        this.handler.post(new ShowTrackInfoErrorRunnable(this));
                    }
                }
            } break;
        }
    }

    /**
     * The submenu items are checked from the saved preferences each time the menu opens, so they
     * follow changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem sub = shuffleSubMenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModePref();
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem sub = repeatSubMenu.findItem(menuId);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1–3 are the TYPE_ values that startSetAs used. A grant continues with the
     * waiting position, and the waiting request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            break;

            case TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;

            case TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume after a restart only for a playlist that needs expanding.
        if (this.playlistExpandable) {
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

    /**
     * Marks that the screen is being recreated with a retained instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the ones onCreate reads. The scroll offset is taken from the live dialog
     * only while it is shown; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binding happens at most once at a time. Each receiver is registered once and stays
     * registered until onStop. The final refresh shows the idle state when the service is not
     * connected yet.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playerIntent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norbefen.djdangdut.Audio347124.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving. After unbinding and
     * unregistering, the cached title view and seek bar are dropped so the next lookups find them
     * again, and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio347124_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no swatch colour: the controls' background keeps its colour and applyThemeColor
     * falls back to the theme. The base class passes -1 for both.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        if (backColor != -1) {
            this.toolbarColor = backColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(foreColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For -1 the accent becomes the toolbar theme's text colour; when the theme attribute does not
     * resolve, the accent keeps its last value. The dim colour is derived from the accent through
     * the theme, or equals the accent without one. Play, pause, previous, next, title and times
     * get the accent; the shuffle and repeat icons get the dim colour.
     */
    private void applyThemeColor(int foreColor) {
        int color;
        if (foreColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themedContext = ThemeUtils.wrap(this, themeRes);
                color = ThemeUtils.getTextColor(themedContext);
                foreColor = color;
                this.accentColor = foreColor;
            }
        } else {
            this.accentColor = foreColor;
        }

        this.dimColor = this.accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context themedContext = ThemeUtils.wrap(this, themeRes);
            this.dimColor = ThemeUtils.getDimmedColor(themedContext, this.accentColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView)findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playlistHeading = (TextView)findViewById(R.id.track_title);
        if (playlistHeading != null) {
            playlistHeading.setTextColor(this.accentColor);
        }
        playlistHeading = (TextView)findViewById(R.id.time_current);
        if (playlistHeading != null) {
            playlistHeading.setTextColor(this.accentColor);
        }
        ImageView skipIcon = (ImageView)findViewById(R.id.prev);
        if (skipIcon != null) {
            skipIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        skipIcon = (ImageView)findViewById(R.id.next);
        if (skipIcon != null) {
            skipIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleModeIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleModeIcon != null) {
            shuffleModeIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatModeIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            repeatModeIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        playlistHeading = (TextView)findViewById(R.id.time_total);
        if (playlistHeading != null) {
            playlistHeading.setTextColor(this.accentColor);
        }
    }

    /**
     * Needs the storage permission before setting a sound. With permission the sound is set at
     * once and the waiting request is cleared. Without it, a rationale dialog or a direct request
     * follows, both using the action type as request code, and onRequestPermissionsResult finishes
     * the job.
     */
    private void startSetAs(int requestType, int trackIndex) {
        this.pendingType = requestType;
        this.pendingPosition = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio347124.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // Directly request the required permission:
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case TYPE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Needs mounted external storage, a valid index and an item that is not a live stream. A
     * ringtone also needs telephony. The work is done by SetRingtoneService, which gets the item,
     * the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex_, int soundType) {
        String stateString = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(stateString)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex_)) {
                    item = this.playlist.getItem(trackIndex_);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, 1).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent dialogIntent = new Intent(this, SetRingtoneService.class);
                        dialogIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", item);
                        dialogIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        dialogIntent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(dialogIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)});
            Toast.makeText(this, message, 1).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws, so callers must pass
     * one of them.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = -1;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * Returns false without a bound cache service or for a null or empty uri; otherwise it checks
     * that the cache path for the uri exists.
     */
    boolean isFileCached(String uri) {
        if (cacheService != null && uri != null && uri.length() > 0) {
            File file = new File(cacheService.getCachePath(uri));
            return file.exists();
        }
        return false;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false. While
     * lastBadHtml is null, every stream is queried.
     */
    private boolean differsFromLastBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * The manager's current playlist is first set to an empty list that carries this screen's id
     * and modes; the resource ids and the file name tell the manager what to expand and where to
     * save. The result arrives as PLAYLIST_EXPANDED, and the progress stays until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.norbefen.djdangdut.Audio347124.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347124_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio347124/playlist_795908_547916_347124";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.playlistId = getClass().getName();
        Audio347124_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347124_track_files);
        expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347124_track_titles);
        expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347124_track_descriptions);
        expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347124_track_types);
        expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347124_playlist.json");
        expandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. Auto-play runs only
     * with a service bound: when it is stopped, or when it is paused and our list does not match
     * its list.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio347124);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position comes from this activity's own preferences ("listIndex", default 0),
        // which savePrefs writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int viewIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(viewIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // isNewList is true when the service already holds this list. A stopped service plays the
        // track; a paused one plays it only when it holds another list, so a paused track of this
        // same list is not replaced.
        if (this.autoPlayTrack >= 0) {
            boolean isNewList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped()) {
                playTrack(this.autoPlayTrack);
            } else if (this.audioService.isPaused() && !isNewList) {
                playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.autoPlayPending) {
            boolean isNewList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped()) {
                playTrack(0);
            } else if (this.audioService.isPaused() && !isNewList) {
                playTrack(0);
            }
        } else {
            return;
        }
        this.autoPlayPending = false;
    }

    /**
     * Holds the shuffle and repeat choices in a named file; the scroll position and playback state
     * go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf never returns null and throws for a stored name that is not a RepeatMode constant,
     * so the fallbacks below run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A list with no fully visible row stores 0. commit writes synchronously before the screen
     * goes on.
     */
    private void savePrefs() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is connected, this screen has a list, and the service's list
     * isSamePlaylist as it. The receivers, the controls and the UI refresh all depend on this
     * test.
     */
    private boolean isPlayingCurrent() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The same click listener serves OK and Cancel; its which argument tells BUTTON_POSITIVE from
     * the other button.
     */
    private void showRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the waiting request, then, after the rationale, opens the system screen that lets
     * this package write settings. onActivityResult picks up the answer through
     * TYPE_CHECK_WRITE_PERMISSION.
     */
    private void requestWriteSettingsThenSet(int setAsType, int selectedPos) {
        this.pendingType = setAsType;
        this.pendingPosition = selectedPos;
        String rationale = getString(R.string.write_settings_permission_request);
        showRationale(rationale, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
                        startActivityForResult(intent, TYPE_CHECK_WRITE_PERMISSION);
                        break;

                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Builds the share text. Example: title "T", artist "A", album "B" gives "T (A, B)"; with
     * isShareable the uri is appended after a space. With no title the uri alone is used, and with
     * neither the details are empty. Non-empty details are wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        // Worked examples: title "T" with only album "B" and year "Y" gives "T (B, Y)"; an empty
        // title with uri "u" gives "u" whether or not the item is shareable.
        String details = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    details = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String artistAlbum = title + " (";
                    if (haveArtist) {
                        artistAlbum += artist;
                        if (haveAlbum) {
                            artistAlbum += ", " + album;
                        }
                        if (haveYear) {
                            artistAlbum += ", " + year;
                        }
                    } else if (haveAlbum) {
                        artistAlbum += album;
                        if (haveYear) {
                            artistAlbum += ", " + year;
                        }
                    } else if (haveYear) {
                        artistAlbum += year;
                    }
                    artistAlbum += ")";
                    title = artistAlbum;
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                details = title;
            }
        }
        return details.length() > 0 ? getString(R.string.listening_to, details) : "";
    }

    /**
     * May be called by fetch callbacks off the main thread. The task and the item are cleared at
     * once, while the dialog work is posted to the main handler, where the progress dialog is
     * removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo sp) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, sp);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The stream info is used only when it is not the shared empty instance, compared by identity.
     * Then the title becomes the item title, a blank line and the song title, followed by a status
     * line (online for a non-zero status) and four listener and bitrate lines. Artist, album and
     * year are reset to empty on every call.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo sp) {
        String shoutcastInfo = "";
        if (sp != null && sp != ShoutcastInfo.empty()) {
            String endl = System.getProperty("line.separator");
            String title = sp.getSongTitle();
            if (title.length() > 0) {
                title = item.title + endl + endl + title;
            } else {
                title = item.title;
            }
            this.infoTitle = title;
            title = getString(sp.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo = title + endl +
                getString(R.string.metadata_current_listeners, sp.currentListeners, sp.uniqueListeners) + endl +
                getString(R.string.metadata_peak_listeners, sp.peakListeners) + endl +
                getString(R.string.metadata_max_listeners, sp.maxListeners) + endl +
                getString(R.string.metadata_bitrate, sp.bitrate);
        } else {
            this.infoTitle = item.title;
        }
        this.infoShoutcast = shoutcastInfo;

        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";

        this.infoDescription = item.description;
    }

    /**
     * Below API 23 there is no per-app write-settings switch, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean rt = true;
        if (Build.VERSION.SDK_INT >= 23) {
            rt = Settings.System.canWrite(this);
        }
        return rt;
    }

    /**
     * Without a TelephonyManager the device is taken to have telephony; PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        int phoneType = telephonyManager.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view; before the menu exists, the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean delayStart;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            delayStart = false;
        } else {
            delayStart = true;
        }
        this.startProgressWhenReady = delayStart;
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * The seek bar is looked up again each time. Without a service, or with another list playing,
     * the controls show an idle state. Otherwise the maximum is the duration, a duration of -1
     * shows "0:00", and the per-second updater starts when playing. The title is replaced only
     * when no title view is cached or it shows no_track, so an error message stays visible.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null) return;

        if (this.audioService == null || !isPlayingCurrent()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPause(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            this.seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPos = audioService.getPosition();
            if (seekPos != -1)
            {
                seekBar.setProgress(seekPos);
                setTimeCurrent(TimeFormatter.format(seekPos));
            }
            else
            {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }
            int duration = audioService.getDuration();
            setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else
        {
            seekBar.setProgress(0);
        }
        // Only moves made by the user seek, and only while this list is the one playing; the time
        // label follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
            {
                if (fromTouch)
                {
                    if (audioService != null)
                    {
                        if (isPlayingCurrent())
                        {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        updatePlayPause(audioService.isPlaying());
    }

    /**
     * Pause shows only while playing and while this list is the service's list; in every other
     * case play shows.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean playPauseEnabled = false;
        if (isPlaying) {
            playPauseEnabled = isPlayingCurrent();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPauseEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPauseEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so a later save and restore still
     * carries the text.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTimeCurrent(String time)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(time);
        }
    }

    private void setTimeTotal(String time)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null)
        {
            timeTotal.setText(time);
        }
    }

    /**
     * The local index is set first, so the service plays the chosen track even if it shares this
     * list object. Playback needs both an adapter item and a service. The cached title view is
     * dropped so the next title lookup is fresh, and an unbound service is bound with the same
     * intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The service's list gets the same mode; it is shuffled on its own only when there is no local
     * list or hasSameOrder is false against it, so a shared list is not shuffled twice. The mode is
     * saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is shuffled first, so hasSameOrder below sees the new order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu passes a null message, so only the buttons produce a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, the local list, the icon and the saved preference, in that
     * order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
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
     * Keeps the service on its current track when it is given a new version of the same list. When
     * the service list isEqualTo the local one, no search is needed. When it is another list, the
     * method returns and the service keeps it. Otherwise the service's index is kept if it still
     * points at its current item, or the item is searched by identity and then by uri. The new
     * list takes the service's state and is handed to it.
     */
    private void syncPlaybackTrack(Playlist newList) {
        if (this.audioService == null || newList == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareForMerge();
            if (servicePlaylist.isEqualTo((Object)this.playlist)) {
                ; // pass
            } else if (!servicePlaylist.isSamePlaylist(newList)) {
                return;
            } else {
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    currentIndex = -1;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newList.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newList.indexOf(currentItem.uri);
                        }
                    }
                }
                if (newList.isValidIndex(currentIndex)) {
                    newList.setCurrentIndex(currentIndex);
                }
            }
            newList.playbackState = audioService.getState();
        }
        this.audioService.setPlaylist(newList);
        this.audioService.startIndex = 0;
    }

    /**
     * SHUFFLE only recolours the icon with the accent; the other modes reset the drawable and dim
     * it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp
                    ));
                    shuffleIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp
                    ));
                    shuffleIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent, while OFF
     * and any other mode are dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp
                    ));
                    repeatIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp
                    ));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp
                    ));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp
                    ));
                    repeatIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Makes the time visible again when the blink stops, so a stop during a hidden tick does not
     * leave it hidden. Nothing happens until timeCurrent has been looked up.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && timeCurrent != null) {
            this.blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager reads the static current playlist, so it is set before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.norbefen.djdangdut.Audio347124.PlaylistManager.action.SAVE", null, this, Audio347124_PlaylistManager.class);
        saveIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347124_playlist.json");
        Audio347124_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Null or empty text shows nothing; otherwise the one Toast is created on first use and then
     * only gets new text.
     */
    private void showToast(String warningText) {
        if (warningText == null || warningText.length() <= 0) {
            return;
        } else if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(warningText);
            this.toast.show();
        }
    }

    // Brings the cache states of the playlist's items in line with the files on storage and the player's state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's fields on a background
         * thread.
         */
        Audio347124 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean canReadCache = CachePreferences.isCacheEnabled();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();
                // With a service, each downloaded item's cache flag is checked against the file,
                // queued items are downloaded when auto-download is on, and a playing or streaming
                // mark on any item other than the current one becomes STOPPED. The current item
                // then gets STREAMING, PLAYING or PAUSED; a stopped current item is skipped.
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag stays only while caching is enabled and the
                                    // file exists; a DOWNLOADED item without the flag gets it when
                                    // the file exists, or falls back to NONE when it does not.
                                    if (!(canReadCache && activity.isFileCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadCache && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentList && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cache flags are checked; play states are left
                    // unchanged.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (canReadCache && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // changed tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
