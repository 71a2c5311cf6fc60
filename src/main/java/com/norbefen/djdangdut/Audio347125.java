/*
 * Shows a track list in a RecyclerView above player controls and drives AudioService through start
 * intents and calls on the bound instance. onStart binds the service and registers local receivers
 * for player state, playlist-manager results and ringtone results; onStop saves an expandable
 * list, unbinds and unregisters. The list is built at once from resource arrays or, when
 * expandable, produced by Audio347125_PlaylistManager and collected on PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED. Shuffle and repeat modes live in shared preferences and are copied into both
 * playlists and the indicator icons. Track context menus show fetched track info, set system
 * sounds behind permission checks, share, or drive cache downloads.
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

import com.norbefen.djdangdut.Playlist.AdvanceMode;
import com.norbefen.djdangdut.Playlist.PlaylistSource;
import com.norbefen.djdangdut.Playlist.RepeatMode;
import com.norbefen.djdangdut.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's track-click and context-menu
 * listener. The adapter reports a row position, and that position is used directly as an index
 * into the playlist.
 */
public class Audio347125 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder when the player connection comes up and cleared in onDestroy. It is not
     * cleared when the connection drops or on unbind, so code that uses it checks serviceBound or
     * isPlayingThisPlaylist as well as null.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection's callback. While it is null, the download, download-and-play and
     * delete menu actions send intents to AudioCacheService instead of calling it, and cancel
     * download and reset progress do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must exist before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheApi cacheApi;
    /**
     * Non-null exactly while the receiver is registered: onStart registers a new one only when the
     * field is null, and onStop unregisters it and clears the field. A restart therefore never
     * registers a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so a
     * finished task is not left pointing at a stopped screen.
     */
    private CacheSyncWorker cacheSyncWorker;
    /**
     * True only between onServiceConnected and unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the callback arrives, so onStart and playTrack
     * do not bind a second time while a bind is pending; onStop unbinds when either flag is set
     * and clears both.
     */
    private boolean serviceBindRequested = false;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. After onServiceConnected it may be the very object the service
     * plays, so changes to its index or modes can reach the service directly.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track to start playing, taken from the launch intent on first creation; -1 means none.
     * Whichever of onServiceConnected or refreshPlaylistView runs with both a list and a service
     * consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    // configuration options
    private int appStringId = -1;
    /**
     * The four flags below decide which items the track context menu and options menu offer.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * The Refresh action item, kept only when needRefresh was true as the menu was built;
     * showRefreshProgress expands its action view and hideRefreshProgress collapses it.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress is asked for before the menu exists; onCreateOptionsMenu then shows it. It
     * is saved across recreation so a load still running keeps its progress indicator.
     */
    private boolean progressPending;
    /**
     * Whether the Refresh item is kept in the options menu; it is true for expandable lists.
     */
    private boolean needRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The sound request that is waiting on a permission step, with 1 for ringtone, 2 for
     * notification and 3 for alarm; -1 means none. Both fields are set together and reset together
     * once the request completes, is refused or is cancelled.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is on screen; cleared by its OK button or by cancel, and
     * saved in instance state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view, restored by a posted scrollTo after the dialog is
     * filled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is running or about to start. It is
     * saved as a Parcelable so a recreated screen still knows it was waiting.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose status fetch failed with code -1 or -3; isNewHtml compares against it
     * so that URL is not fetched again. It is volatile, so a write made on one thread is seen by
     * the others.
     */
    volatile String lastBadHtml;

    /**
     * When set, track 0 is played once both the service and the list are ready; each place that
     * acts on it clears it.
     */
    private boolean playFirstPending;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Text last passed to setTrackTitle, kept even when no title view exists; it is saved in
     * instance state and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * Both colors are replaced by applyToolbarColor from the theme or the swatch before the
     * controls use them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Visibility to give the current-time view on the next blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on its thread, so callbacks from the fetch tasks post through it
     * to touch dialogs and fields on that thread.
     */
    private final Handler handler  = new Handler();
    private int displayRotation = -1;

    /**
     * Player connection. On connect it refreshes the controls, reconciles this screen's list with
     * the service's list, then runs any pending autoplay and redraws the shuffle and repeat
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds the service through serviceReference, so audioService can still be null
            // here. Every later use in this callback checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The controls are drawn before the lists are reconciled; isPlayingThisPlaylist
            // already holds when the service is playing a list that isSamePlaylist judges equal to
            // ours.
            refreshPlayerUi();

            // A service already paused on this list is shown with a blinking time, as the Paused
            // broadcast would do.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startTimeBlink();
                }
            }

            Playlist servicePlaylist = null;
            if (playlist != null && audioService != null)
            {
                servicePlaylist = audioService.getPlaylist();
                // Three cases. The service has a non-empty list that matches ours: we adopt the
                // service's object. It has no list or an empty one: it is given ours. It has a
                // non-empty list that does not match: neither side changes, so the service keeps
                // playing its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's object means this screen and the service share
                        // one current index and one set of modes from here on.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // adapter on recyclerview must be updated
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Tell the player to use our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An autoplay index from the launch intent wins over playFirstPending; both are
                // cleared so a later reconnect does not replay. For example autoPlayTrack 2 plays
                // track 2 and resets the field to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;  // -1 so it only plays once
                    playFirstPending = false;
                }
                else
                {
                    if (playFirstPending)
                    {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            // The indicators are redrawn from preferences, which are the source of truth for both
            // modes.
            applyShuffleMode(getShuffleMode());
            applyRepeatMode(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder holds the service through serviceReference, as for the player.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first; requestLoad then merges this screen's own
            // older file into it.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Dropping cacheApi alongside the flag means no code keeps a handle to a cache service
            // that has gone away.
            cacheApi = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run()
        {
            // The view is looked up lazily by setCurrentTime, so ticks that arrive before it
            // exists change nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // Flipped after each tick: with blinkOn false the view becomes INVISIBLE and the
                // next tick makes it VISIBLE again.
                blinkOn = !blinkOn;
            }
        }
    });

    // --------------- Begin: Android Activity class standard overrides ---------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio347125_activity_title);

        // The controls bar is a ViewStub filled in here. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout, which onToolbarSwatchReady looks up
        // later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles them on every
        // state change; the other buttons only need their listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // get the playlist list layout
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info dialog was showing or its fetch was still running before
        // recreation; it forces a maximum age of 0 on the load below.
        boolean trackInfoPending = false;

        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_HTML);

            // A fetch that was running before recreation counts as pending info even if no dialog
            // was showing.
            pendingItem = savedInstanceState.getParcelable(TRACK_INFO_GETTING);
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved status text is put back so a title or error message survives rotation.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // get options from launching intent, if present
        Intent intent = getIntent();
        // Launch extras are read only on first creation; a recreated screen keeps autoPlayTrack at
        // -1 and so does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        playFirstPending = false;

        // isLoading false means the playlist manager is not loading this screen's list. An
        // expandable list is then loaded asynchronously; a fixed list is built synchronously from
        // resources.
        if (!Audio347125_PlaylistManager.isLoading(this))
        {
            // Playlist.isExpandable decides from the track types and files arrays whether the list
            // needs the manager or can be built here.
            playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio347125_track_types,
                                                 R.array.Audio347125_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Passes a maximum age of one day (86,400,000 ms) normally, and 0 while a
                // track-info dialog is showing or pending.
                long maxAgeMillis  = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;

                // Send intent to load playlist
                Intent load = new Intent("com.norbefen.djdangdut.Audio347125.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Audio347125_PlaylistManager.class);
                load.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
                load.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

                startService(load);
            }
            else
            {
                // Use the current data in resources to create playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Both build paths use this path and the class name as playlist id, so lists built
                // here and by the manager carry the same identity.
                expander.path = "Audio347125/playlist_795908_547916_347125";
                Playlist.PlaylistExpander builder =
                        expander.fromResources(this,
                                               R.array.Audio347125_track_files,
                                               R.array.Audio347125_track_titles,
                                               R.array.Audio347125_track_descriptions,
                                               R.array.Audio347125_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                // Built synchronously, so the list exists before the service connects and
                // onServiceConnected can hand it over or match it.
                this.playlist = builder.build();

                // tell the recycler view to use this playlist
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading. On first creation the expandable flag is worked out
            // here; on recreation the saved flag restored above is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                              R.array.Audio347125_track_types,
                              R.array.Audio347125_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio347125_PlaylistManager.isLoading(this))
            {
                // Shows progress on the Refresh item, or defers it through progressPending until
                // the menu exists.
                showRefreshProgress();
            }
        }

        // Set up to manage the volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // The rotation at creation is kept in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // apply colors to player buttons
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb)
    {
        if (swatchRgb != Color.WHITE)
        {
            swatchColor = swatchRgb;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(titleRgb);
    }

    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            // The menu option isn't set up yet - start the progress when it is.
            progressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Only a service playing this screen's list drives the controls; otherwise everything
            // is reset to the idle "no track" look.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Duration and position are in the same units, so the seek bar range matches
                    // what getPosition returns and what seekTo takes.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when there is no title view yet
                    // or the title is missing or reads "no track"; a restored status or error
                    // message is left in place. playTrack clears titleView to force this.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String currentTime;

                    // getPosition returns -1 when no position can be had; that shows as 0 and
                    // "0:00" instead of passing -1 on.
                    if (seekPosition != -1)  // if not a bad position returned
                    {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    String totalTime;
                    int totalSeconds = audioService.getDuration();

                    // Likewise a duration of -1 shows as "0:00".
                    if (totalSeconds != -1)  // if not a bad number returned
                    {
                        totalTime = TimeFormatter.format(totalSeconds);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }

                    setTotalTime(totalTime);

                    // start progress as appropriate
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second ticker, which reposts itself for as long as the
                        // service keeps playing.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set anew on each refresh. Only touch changes are acted on, so
                // setProgress calls from the ticker and broadcasts do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        if (fromTouch)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    // The seek goes to the service only while it plays this list;
                                    // the time label follows the thumb either way.
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }});

                // Play and pause visibility follows the service's playing state.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stopping the blink also makes the time view visible, so it is not left hidden
                // halfway through a blink.
                stopTimeBlink();

                // Rows are redrawn so they drop any state shown for a track that is no longer
                // playing from this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // play button
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isPlayingThisPlaylist()
    {
        boolean retVal = false;

        if (audioService != null && playlist != null)
        {
            retVal = (playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
        }

        return retVal;
    }

    private void startTimeBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private void stopTimeBlink()
    {
        // Nothing is stopped until the time view has been found, since there is nothing to make
        // visible again.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio347125);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity's own preferences file, not the named file
        // used for the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Set saved position
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay fires only when the service is stopped, or is paused on a different list.
        // A track already playing from this list is not restarted.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                boolean needToTrigger = audioService.isStopped() ||
                                        (audioService.isPaused() && !sameList);

                if (needToTrigger)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!playFirstPending)
                {
                    // Returning here leaves playFirstPending as it was.
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                boolean needToTrigger = audioService.isStopped() ||
                        (audioService.isPaused() && !sameList);
                if (needToTrigger)
                {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so nothing plays until refreshPlaylistView has
        // created it.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            // The service is given this list before the play intent arrives so the index refers to
            // the right list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent play = new Intent(audioService.getPlayAction(),
                                     null,
                                     this,
                                     audioService.getClass());
            play.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
            // Sent with startService rather than only bound, so playback does not depend on this
            // screen keeping its binding.
            startService(play);

            // Cleared so the next setTrackTitle, called from refreshPlayerUi, looks the view up
            // again and the now-playing text replaces the old title.
            titleView = null;

            // A reference can remain after unbind or disconnect; then the screen binds again with
            // the same intent and redraws in onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it. The
     * built plan is left with the manager through setCurrentPlaylist before the service starts.
     * The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // Send an intent to expand the playlist
        Intent expander = new Intent("com.norbefen.djdangdut.Audio347125.PlaylistManager.action.EXPAND",
                                     null,
                                     getApplicationContext(),
                                     Audio347125_PlaylistManager.class);

        // The plan carries only the path, id, source and modes; the track data comes from the
        // resource ids sent as extras, and the manager reads the plan back through
        // setCurrentPlaylist.
        Playlist.PlaylistExpander plan = new Playlist.PlaylistExpander(this);
        plan.path = "Audio347125/playlist_795908_547916_347125";
        plan.source = PlaylistSource.AUTOMATIC;
        plan.shuffleMode = getShuffleMode();
        plan.repeatMode = getRepeatMode();
        plan.playlistId = getClass().getName();
        Audio347125_PlaylistManager.setCurrentPlaylist(plan.build());

        expander.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID",
                          R.array.Audio347125_track_files);
        expander.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID",
                          R.array.Audio347125_track_titles);
        expander.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                          R.array.Audio347125_track_descriptions);
        expander.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                          R.array.Audio347125_track_types);
        expander.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        expander.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expander);

        // Progress lasts until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, hides it.
        showRefreshProgress();
    }

    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }


    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        // Each button is matched by view id. Play, pause and stop go to the service as intents;
        // prev and next go to the service only when it plays this list.
        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands the service this list and starts at the list's current index,
                // or 0 without a list. Without a service the click does nothing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent play = new Intent(audioService.getPlayAction(),
                                         null,
                                         this,
                                         audioService.getClass());
                play.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX",
                              (playlist != null) ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                startService(play);

                // Analytics
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this list it moves tracks itself; otherwise only the local
            // current index moves and the rows redraw, and no playback starts.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL marks this as a user step rather than an automatic advance at track end.
                playlist.advance(AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between two states; the toast text matches the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                changeShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                changeShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode())
            {
                case OFF:
                {
                    changeRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    changeRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    changeRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // A negative position such as RecyclerView.NO_POSITION (-1) is ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        // Analytics
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    // -------------------- Begin: Options menu methods --------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set shuffle mode menu item checkboxes.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeSubMenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                int resId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                                                               R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(resId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Set repeat mode menu item checkboxes.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

            if (repeatModeSubMenu != null)
            {
                // Starts at the off item, which stays checked for OFF and for any other mode.
                int resId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        resId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        resId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                MenuItem item = repeatModeSubMenu.findItem(resId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action when there is room, or removed entirely when the
        // share menu is off.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The Refresh item is kept only for lists that can be refreshed, and a progress request
        // parked before the menu existed is applied now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            // Always shows the "no current track" message.
            case R.id.goto_current_track:
            {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.stop:
            {
                handled = true;

                if (audioService != null)
                {
                    Intent play = new Intent(audioService.getStopAction(),
                                             null,
                                             this,
                                             audioService.getClass());
                    startService(play);
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // The shuffle items leave handled false, so the superclass also sees the selection
                // after the mode has changed.
                changeShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                changeShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // The repeat items act only when a list exists; otherwise the selection falls
                // through to the superclass.
                if (playlist != null)
                {
                    changeRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    changeRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    changeRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.refresh:
            {
                handled = true;
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();

                // Analytics
                analyticsEvent();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.share:
            {
                handled = true;

                // Share text source order: the track the service has, then this list's current
                // item through describeTrack, then the app name.
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        // Example: now-playing "Song" with a shareable item gives listening_to
                        // formatted with "Song", then a space and the item's uri.
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if ((current != null) && current.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += current.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // describeTrack already wraps its result in listening_to, and returns empty
                    // for an item without title or uri.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appStringId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            default:
            {
                break;
            }
        }

        // Items not handled here go to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // -------------------- End: Audio Options menu methods --------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    // Deal with the setting that caused us to launch the permission activity.
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default:
            {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type that setSoundWithPermission passed: 1 ringtone, 2
        // notification, 3 alarm. A grant sets that sound; a denial does nothing.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, granted or not.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // A running fetch is saved so onCreate can treat track info as pending.
        if (pendingItem != null)
        {
            state.putParcelable(TRACK_INFO_GETTING, pendingItem);
        }

        state.putString(TRACK_INFO_LAST_HTML, lastBadHtml);

        state.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(PROGRESS_PENDING, progressPending);
        state.putBoolean(NEED_REFRESH, needRefresh);
        state.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are resumed on restart only for expandable lists.
        if (playlistExpandable)
        {
            AdManager.resumeAds();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        IntentFilter filter;

        // playerType is refreshed from PodcastPreferences here on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect the player UI to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent play = new Intent("com.norbefen.djdangdut.audio.action.START",
                                     null,
                                     this,
                                     AudioService.class);
            play.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Register broadcast receiver
            filter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.ERROR");

            // Adding the default category to the filter does not exclude broadcasts that carry no
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Register ringtone-related broadcast receiver
            filter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Register playlist-related broadcast receiver
            filter = new IntentFilter(
                    "com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are drawn with whatever service reference is held; onServiceConnected
        // redraws them once the bind completes.
        refreshPlayerUi();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch and dropping pendingItem stop a result from opening a dialog on a
        // destroyed screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        // Later callbacks that check audioService skip their work once it is null.
        audioService = null;

        blinkController.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause, so it survives the screen being killed
        // while in the background.
        savePlaylistPosition();

        retainingInstance = false;
    }

    private void savePlaylistPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, such as an empty list, and is stored as 0.
        listIndex = (listIndex != -1) ? listIndex : 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
        {
            return;
        }

        editor.putInt(LIST_INDEX, listIndex);

        if (playlist != null)
        {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values exist before the screen can be killed.
        editor.commit();
    }

    /**
     * Hands the current list to the manager through setCurrentPlaylist, then starts the SAVE
     * action. The manager reports back with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        // Send intent to save playlist
        Intent save = new Intent("com.norbefen.djdangdut.Audio347125.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Audio347125_PlaylistManager.class);
        save.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        Audio347125_PlaylistManager.setCurrentPlaylist(playlist);

        startService(save);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on each stop unless the manager is already saving; a fixed
        // list is rebuilt from resources each time.
        if (playlistExpandable && !Audio347125_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncWorker != null)
        {
            cacheSyncWorker.cancel(true);
            cacheSyncWorker = null;
        }

        // Unbinding when only a request is pending also stops a connection callback from arriving
        // after this stop.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            // Unregister broadcast receiver
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            // Unregister ringtone-related broadcast receiver
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            // Unregister playlist-related broadcast receiver
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped, so the next refresh and title change look them up
        // again.
        titleView = null;
        seekBar = null;

        // The manager's broadcasts no longer reach this stopped screen, so progress is hidden
        // rather than left running.
        hideRefreshProgress();
    }

    private void applyToolbarColor(int titleRgb)
    {
        ImageView iv;

        // WHITE means "take the theme's text color". If the toolbar theme attribute does not
        // resolve, activeColor keeps its previous value.
        if (titleRgb == Color.WHITE)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                titleRgb = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeId));
                activeColor = titleRgb;
            }
        }
        else
        {
            activeColor = titleRgb;
        }

        // inactiveColor defaults to activeColor and is replaced by the theme's dimmed form of it
        // when the theme resolves.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, themeId), activeColor);
        }

        iv = (ImageView) findViewById(R.id.play);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);

        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        // Previous button in music controls
        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio347125_activity_title);
    }

    private static String analyticsEvent()
    {
        // Example: "Audio".toLowerCase() + "_event" gives "audio_event".
        String eventAction = "Audio";

        return eventAction.toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);

        AdManager.loadAds();
    }

    // -------------------- Begin: Context menu methods --------------------

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // No menu is built for a missing list or an invalid position. Each item's group id encodes
        // the action and its item id the row position; onContextItemSelected decodes both.
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            // Track info is offered only when the row has an item, whose title heads the menu.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item needs a phone; hasPhone also counts a device without a telephony
        // manager as one.
        if (ringtoneEnabled && hasPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu. The item id is the track position. An
     * id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int position;
        int group = item.getGroupId();

        switch (group)
        {
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the fetch.
            case 6:   // track info
            {
                position = itemId;

                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    if (selected != null)
                    {
                        selected.type.isLiveStream();
                        pendingItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case 1:   // ringtone
            {
                position = itemId;

                // Setting a system sound is a two-step check: the write-settings permission (API
                // 23 and up) through the system screen, then the storage permission, then
                // setRingtone.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }

                    break;
                }

                break;
            }

            case 2:   // notification sound
            {
                position = itemId;

                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }

                    break;
                }

                break;
            }

            case 3:   // alarm sound
            {
                position = itemId;

                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }

                    break;
                }

                break;
            }

            case 4:   // share
            {
                position = itemId;

                if (shareEnabled)
                {
                    // describeTrack already wraps the text in listening_to; the app-name text is
                    // used only when it returns empty.
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);

                        if (selected != null)
                        {
                            String shareText = describeTrack(selected);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppConfig.getAppName(this,
                                                                                                  appStringId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        break;
                    }
                }

                break;
            }

            // Download and play, only for downloadable items that are not live streams. A
            // PendingIntent is built to start the player on this track once the cache has the
            // file.
            case 11:   // download and play
            {
                position = itemId;

                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    if ((selected != null) && selected.isDownloadable() && (!selected.type.isLiveStream()))
                    {
                        // The system matches PendingIntents by request code and by intent ignoring
                        // extras, so with flags 0 a match would reuse older extras; each
                        // PendingIntent here takes its request code from IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist useThis = playlist;
                        String title = selected.title;
                        Intent play = new Intent("com.norbefen.djdangdut.audio.action.PLAY",
                                                 null,
                                                 this,
                                                 AudioService.class);
                        play.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", position);
                        play.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

                        if (useThis != null)
                        {
                            play.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", useThis.id);
                        }

                        // The prefix and the nested load intent let the service reload this list
                        // from its file when the download finishes.
                        play.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX",
                                      Audio347125_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            play.putExtra("com.norbefen.djdangdut.extra.TITLE", title);
                        }

                        Intent load = Audio347125_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE);
                        play.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, IdGenerator.next(), load, 0));

                        PendingIntent pending = PendingIntent.getService(this,
                                                                         requestCode,
                                                                         play,
                                                                         0);

                        if (pending != null)
                        {
                            // With the cache bound it is called directly; otherwise the same
                            // request goes as a DOWNLOAD intent with AUTOPLAY set and the
                            // PendingIntent attached.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(selected.uri,
                                                           false,
                                                           true,
                                                           pending);
                            }
                            else
                            {
                                Intent download = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                                download.putExtra("com.norbefen.djdangdut.extra.FROM_URI",
                                                  selected.uri);
                                download.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                                download.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT",
                                                  pending);
                                startService(download);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Analytics
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case 12:   // download
            {
                position = itemId;

                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    // Plain download uses the same checks, with AUTOPLAY false on the intent path.
                    if ((selected != null) && selected.isDownloadable() && (!selected.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(selected.uri);
                        }
                        else
                        {
                            Intent download = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.norbefen.djdangdut.extra.FROM_URI",
                                    selected.uri);
                            download.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }

                break;
            }

            case 13:   // cancel download
            {
                position = itemId;

                // Cancelling needs the bound cache; without it nothing happens.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem selected = playlist.getItem(position);

                    if (selected != null)
                    {
                        cacheService.cancelDownload(selected.uri);
                    }
                }

                break;
            }

            case 14:   // play selected
            case 15:   // play
            {
                position = itemId;

                playTrack(position);

                // Analytics
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:   // pause track that's playing
            {
                position = itemId;

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        // Pausing applies only when this row is the current track of the list the
                        // service plays; any other row is left alone.
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isSame)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent pause = new Intent(audioService.getPauseAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                            startService(pause);
                            break;
                        }
                    }
                }

                break;
            }

            case 17:   // stop track that's playing
            {
                position = itemId;

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isSame)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent stop = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                            startService(stop);
                            break;
                        }
                    }
                }

                break;
            }

            case 18:   // reset progress
            {
                position = itemId;

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // The current track is rewound in the service and has its stored progress
                        // zeroed; any other row only has its stored progress zeroed, which needs
                        // the cache. Rows redraw only if something changed.
                        boolean changed = false;

                        if (isSame)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }

                            break;
                        }
                    }
                }

                break;
            }

            case 19:   // delete
            {
                position = itemId;

                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    if (selected != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(selected.uri);
                        }
                        else
                        {
                            Intent delete = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            delete.putExtra("com.norbefen.djdangdut.extra.FROM_URI",
                                    selected.uri);
                            startService(delete);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every recognised group reports handled, even when its checks stopped it from doing
        // anything.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        // OK and cancel both clear the flag, so a recreated screen does not bring
                        // the dialog back.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, and removeDialog makes the next
                // showDialog build a new dialog. With no task stored, the cancel changes nothing
                // here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView tv;
                View header;
                View line;

                tv = ((TextView) trackInfoView.findViewById(R.id.title_text));

                if (tv != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                               trackInfoTitle :
                               getString(R.string.track_has_no_title));
                }

                // show or hide artist info depending on whether we have it
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = ((TextView) trackInfoView.findViewById(R.id.artist_text));

                // Each of the five sections hides its heading, divider and text when its value is
                // empty, and otherwise shows them with the value.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // show or hide album info depending on whether we have it
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = ((TextView) trackInfoView.findViewById(R.id.album_text));

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // show or hide year info depending on whether we have it
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = ((TextView) trackInfoView.findViewById(R.id.year_text));

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // show or hide shoutcast depending on whether we have it
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // show or hide description depending on whether we have it
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = ((TextView) trackInfoView.findViewById(R.id.description_text));

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Without the description view the scroll position is not restored.
                        return;
                    }

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // Posted so the scroll happens after the filled dialog has been laid out;
                        // scrolling before layout would have no content height to move within.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;

                // Live streams get status information through MetadataFetchTask; other items get
                // tag information through StreamInfoTask or AssetInfoTask.
                if (item.type.isLiveStream())
                {
                    // A URL that failed last time is not fetched again; the dialog opens at once
                    // with empty information.
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask trackInfoFetcher = new MetadataFetchTask(new MetadataFetchTask.Listener()
                        {
                            @Override
                            public void onResult(ShoutcastInfo result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Codes -1 and -3 keep the URL, so its status is not asked for again.
                                if ((code == -1) || (code == -3))
                                {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = trackInfoFetcher;
                        trackInfoFetcher.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            pendingItem = null;
                            trackInfoTask = null;

                            // Task callbacks post through the handler so the dialog and field
                            // changes run on the activity's thread.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // The fetched title wins when non-empty; otherwise the
                                        // item's own title is used. A null info leaves album,
                                        // artist and year empty.
                                        trackInfoTitle = ((info != null) && (info.title != null) &&
                                                          (info.title.length() > 0)) ? info.title : item.title;
                                        trackInfoAlbum = (info != null) ? info.album : "";
                                        trackInfoArtist = (info != null) ? info.artist : "";
                                        trackInfoYear = (info != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        final AssetInfoTask t = new AssetInfoTask(callback);
                        trackInfoTask = t;

                        try
                        {
                            String path = item.uri;
                            // Assets live under the playlist's folder when it has one: folder "f"
                            // and uri "a.mp3" open "f/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && !("".equals(folder)))
                            {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            t.execute(new AssetFileDescriptor[] {fd});

                            return;
                        }
                        catch (IOException ioe)
                        {
                            // An unreadable asset still opens the dialog, with the item's title
                            // and no tag data.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }

                            return;
                        }
                    }
                    else
                    {
                        final StreamInfoTask t = new StreamInfoTask(callback);
                        trackInfoTask = t;
                        t.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // No item is waiting, which can happen when the dialog is shown again; the dialog
                // is removed and an error message shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio347125.this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        pendingItem = null;
        trackInfoTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    String newLine2 = newLine + newLine;

                    if ((result == null) || (result == ShoutcastInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String format;

                        format = item.title;

                        // Example: item "Radio" and song "Song" give "Radio", a blank line, then
                        // "Song".
                        if (result.getSongTitle().length() > 0)
                        {
                            format += newLine2 + result.getSongTitle();
                        }

                        trackInfoTitle = format;

                        // Non-zero status reads as online; then come current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        format = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        format += newLine;
                        format += getString(R.string.metadata_current_listeners, result.currentListeners,
                                            result.uniqueListeners);
                        format += newLine;
                        format += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        format += newLine;
                        format += getString(R.string.metadata_max_listeners, result.maxListeners);
                        format += newLine;
                        format += getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = format;
                    }

                    // Stream results carry no tag data, so artist, album and year are cleared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Begin: methods for local broadcast receivers

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's list, so a track
            // from another list does not move these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action))
            {
                // The state changed.  Decide what to do.

                String stateName = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown name, so the STATE extra must be
                // present and name a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:
                    {
                        // Stopped resets position and buttons. The title is blanked unless it
                        // already reads "no track", which stays as shown.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();

                        // If the current title was "no track", don't change it
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing shows the new track's text and the pause button before playback
                    // starts, and rewinds the time display.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }

                    case Paused:
                    {
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    }

                    // Playing redraws everything, which also starts the progress ticker, then
                    // fixes the buttons and the time blink.
                    case Playing:
                    {
                        refreshPlayerUi();

                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows redraw on every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions apply only once the seek bar has been found.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");

                // An empty text shows "no track". While the service is stopped and a real title is
                // shown, the title is blanked instead of changed.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action))
            {
                // Errors replace the title until the next text change.
                String    error = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Carries the service's position over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing happens without a service or a list. Otherwise the service always ends up with
        // newList at start index 0, unless the lists do not match.
        if ((audioService != null) && (newList != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Playlist.prepareForMerge is called before comparing the service's list with the
                // lists.
                Playlist.prepareForMerge();

                // When the service's list is not isEqualTo the new list, the service's position is
                // carried over only if the two lists match. Otherwise the method returns and the
                // service keeps its own list.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }

                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    AudioItem current;

                    // The service's index is trusted only when it points at the item the service
                    // holds. Otherwise the item is looked up in the new list, first as an item and
                    // then by uri; for example a current item now at row 2 gives index 2.
                    if ((servicePlaylistIndex == -1) ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex),
                                            audioService.getCurrentItem()))
                    {
                        current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            servicePlaylistIndex = newList.indexOf(current);

                            if (servicePlaylistIndex == -1)
                            {
                                servicePlaylistIndex = newList.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // A lookup that failed leaves the new list's own current index as it was.
                    if (newList.isValidIndex(servicePlaylistIndex))
                    {
                        newList.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // The new list takes over the service's playback state so the rows show the right
                // state.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, because it compares the service's list
                // with the old one. The service follows the new list only if it had no list or was
                // already on this one.
                boolean syncService = (audioService != null) &&
                                      ((audioService.getPlaylist() == null) ||
                                       audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // getCurrentPlaylist collects the list the manager produced. When it returns null, the
                // current list stays.
                Playlist newList = Audio347125_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    applyShuffleMode(getShuffleMode());
                    applyRepeatMode(getRepeatMode());

                    // The merged list is saved right away.
                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startTimeBlink();
                    }
                }
            }
            else
            if ("com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Loading the list failed, so expand it instead.
                expandPlaylist();
            }
            else
            if ("com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, but without a save, since the expand request already asked
                // the manager to save, and progress is hidden even when no list arrived.
                boolean syncService = (audioService != null) &&
                                      ((audioService.getPlaylist() == null) ||
                                       audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio347125_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    applyShuffleMode(getShuffleMode());
                    applyRepeatMode(getRepeatMode());

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else
            if ("com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // playlist was saved; nothing to do.
            }
            else
            if ("com.norbefen.djdangdut.Audio347125.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");

                if (name != null)
                {
                    // Enum.valueOf throws for a name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            // No "error saving" or "error loading" messages.
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            // Let Refresh become an item again.
                            hideRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE means none.
        boolean ok = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return ok;
    }

    private void setSoundWithPermission(int type, int trackIndex)
    {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED;

        if (!hasPermission)
        {
            // Display an explanation to the user asynchronously. After the user
            // sees the explanation, try again to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    permission))
            {
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The same listener serves both buttons of the confirm dialog, so the
                        // button is told apart by which.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio347125.this,
                                                                  new String[] {
                                                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingSoundType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positive, cancel);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{
                                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                  },
                                                  type);
            }
        }
        else
        {
            switch (type)
            {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // The request was carried out, so nothing stays pending.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent grant = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:" + "com.norbefen.djdangdut");
                        grant.setData(uri);
                        startActivityForResult(grant, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, positive, cancel);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positive,
                                   DialogInterface.OnCancelListener cancel)
    {
        // OK and Cancel share one click listener, which tells them apart by button; dismissing the
        // dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                            .setPositiveButton(android.R.string.ok, positive)
                                            .setNegativeButton(android.R.string.cancel, positive)
                                            .setOnCancelListener(cancel).create().show();
    }

    /**
     * Builds the share text. Example: title "T", album "A", artist "B", year "Y" gives "T (A, B,
     * Y)"; with only an artist it gives "T (B)". A stream's URL follows after a space, and an item
     * without a title uses its URL alone. A non-empty result passes through listening_to.
     */
    private String describeTrack(AudioItem info)
    {
        String nowPlaying = "";

        if ((info != null) && (info.title != null) && (info.title.length() > 0))
        {
            String title  = info.title;
            String album  = info.album;
            String artist = info.artist;
            String year   = info.year;

            boolean needAlbum = (album != null) && (album.length() > 0);
            boolean needArtist = (artist != null) && (artist.length() > 0);
            boolean needYear = (year != null) && (year.length() > 0);

            nowPlaying = title;

            // Start by showing title, album, artist and year.
            if (needAlbum || needArtist || needYear)
            {
                // Example: album empty, artist "B", year "Y" gives "T (B, Y)"; with none of the
                // three the title stands alone.
                nowPlaying = title + " (";

                if (needAlbum)
                {
                    nowPlaying += album;

                    if (needArtist)
                    {
                        nowPlaying += ", " + artist;
                    }

                    if (needYear)
                    {
                        nowPlaying += ", " + year;
                    }
                }
                else
                if (needArtist)
                {
                    nowPlaying += artist;

                    if (needYear)
                    {
                        nowPlaying += ", " + year;
                    }
                }
                else
                if (needYear)
                {
                    nowPlaying += year;
                }

                nowPlaying += ")";
            }

            // Add the stream address if this is a stream
            if (info.isShareable())
            {
                if (nowPlaying.length() > 0)
                {
                    nowPlaying += " ";
                }

                nowPlaying += info.uri;
            }
        }
        else
        {
            // Without a title the item's uri is used as is; an item with neither gives an empty
            // string, and callers then fall back to the app name.
            String url    = (info == null) ? null : info.uri;

            // No title.  Use the address as-is.
            if ((url != null) && (url.length() > 0))
            {
                nowPlaying = info.uri;
            }
        }

        String result = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return result;
    }

    private boolean isNewHtml(String html)
    {
        boolean differentLine = html != null && !html.equals(lastBadHtml);

        return differentLine;
    }

    private void showToast(String message)
    {
        // Empty or missing messages are ignored.
        if (message == null || message.length() <= 0)
            return;

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Swatch color from onToolbarSwatchReady, painted behind the controls bar.
     */
    private int swatchColor;

    private void setRingtone(int trackIndex, int soundType)
    {
        String extStorageState = Environment.getExternalStorageState();
        boolean canWriteExt = Environment.MEDIA_MOUNTED.equals(extStorageState);

        if (canWriteExt)
        {
            AudioItem selected = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    selected = playlist.getItem(trackIndex);
                }

                if (selected != null)
                {
                    boolean isLive = selected.type.isLiveStream();

                    if (isLive)
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", selected);
                        setRingtone.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER",
                                             playlist.folder);
                        setRingtone.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE",
                                             soundType);
                        startService(setRingtone);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundName(int soundType)
    {
        int resId = -1;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                String msg = "Invalid type: " + soundType;
                throw new IllegalArgumentException(msg);
            }
        }

        String name = getString(resId);

        return name;
    }

    private void applyRepeatMode(RepeatMode mode)
    {
        ImageView sb = (ImageView) findViewById(R.id.indicator_repeat);

        if (sb != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                {
                    sb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    sb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    sb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    sb.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                {
                    sb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    sb.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            sb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void changeRepeatMode(RepeatMode repeatMode, String message)
    {
        // set the repeat mode in the audio player
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // change repeat mode in playlist if we're tracking the playlist.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        applyRepeatMode(repeatMode);

        // save the repeat mode to preferences.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = (prefs != null) ?
                RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name())) : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void applyShuffleMode(ShuffleMode mode)
    {
        ImageButton sb = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (sb != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    sb.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                default:
                {
                    sb.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    sb.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            sb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void changeShuffleMode(ShuffleMode shuffleMode, String message)
    {
        // change shuffle mode in playlist if we're tracking the playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        // set the shuffle mode in the audio player's playlist
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        applyShuffleMode(shuffleMode);

        // save the shuffle mode to preferences.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        ShuffleMode mode = (prefs != null) ?
                ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) :
                null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs()
    {
        String name = "com.norbefen.djdangdut.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);

        return prefs;
    }


    /**
     * Keys for onSaveInstanceState, read back in onCreate.
     */
    private final static String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private final static String TRACK_INFO_LAST_HTML = "LastBad7Html";
    private final static String TRACK_INFO_GETTING = "GettingTrackInfo";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";

    // Runnable ticker to keep the progress bar moving while playing.
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run()
        {
            // The loop ends once the seek bar reference is dropped in onStop or the service is
            // gone.
            if ((audioService != null) && (seekBar != null))
            {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1)   // if not a bad position returned
                {
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);

                    setCurrentTime(currentTime);
                }
                else
                {
                    // A position of -1 goes to setProgress, which clamps it to 0.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // Keep ticking only while playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    // -------------------- End: Context menu methods --------------------

     // -------------------- Other inherited methods --------------------

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK live in the activity's preferences file;
     * REPEAT_MODE and PLAYLIST_MODE in the file getPrefs opens; the next two are launch-intent
     * extras.
     */
    private final static String LIST_INDEX = "listIndex";
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String FROM_NOTIFICATION = "fromNotification";
    private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * File names given to the playlist manager and the cache service.
     */
    private final static String AUDIO_PLAYLIST_FILE = "Audio347125_playlist.json";
    private final static String AUDIO_CACHE_FILE = "Audio347125_cache.dat";
    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Brings each playlist item's cache entry in line with the files on disk and the player's
     * state, off the activity's thread. The activity field must be set before execute, since
     * doInBackground reads it without a check. A true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncWorker extends AsyncTask
    {
        Audio347125 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Audio347125 parent = activity;
            boolean changed = false;

            if ((parent.playlist != null) && (parent.cacheService != null))
            {
                int count = 0;
                boolean loaded = false;

                // Keeping files and auto-download are read once per run.
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (parent.audioService != null)
                {
                    boolean sameList = parent.playlist.isSamePlaylist(parent.audioService.getPlaylist());
                    // The service's current item matters only when it plays this list; otherwise
                    // AudioItem.empty() stands in as the item no row matches.
                    AudioItem current = (sameList) ? parent.audioService.getCurrentItem() :
                                                     AudioItem.empty();
                    count = parent.playlist.size();

                    // The cancel check between items lets onStop's cancel end the loop early.
                    for (int n = 0; (n < count) && !isCancelled(); ++n)
                    {
                        AudioItem item = parent.playlist.getItem(n);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            loaded = parent.cacheService.isDownloaded(url);

                            if (loaded)
                            {
                                CacheItem cacheItem = parent.cacheService.getCacheItem(url);

                                // if setting is to keep the items, look at the file system.
                                if (cacheItem.cached)
                                {
                                    boolean exists = keepFiles &&
                                            (parent.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new java.io.File(parent.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!exists)
                                    {
                                        // The file is gone, so remove the protection from deletion.
                                        parent.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // for each one that's marked as downloaded,
                                    // check if we want to keep the file or not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean exists = keepFiles &&
                                                (parent.cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new java.io.File(parent.cacheService.getCachePath(cacheItem.fileName)).exists());

                                        // if keeping files and the file's there, pin it.
                                        if (exists)
                                        {
                                            parent.cacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            parent.cacheService.setItemState(url,
                                                                             CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // if auto-download is set and the file is queued, download it.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED))
                                {
                                    boolean autoDownload = item.isDownloadable() &&
                                                           !item.type.isLiveStream();

                                    if (autoDownload)
                                    {
                                        parent.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                                {
                                    // Entries still marked playing or streaming that are no longer
                                    // the service's current track are marked STOPPED.
                                    if (!sameList || !isCurrent)
                                    {
                                        parent.cacheService.setItemState(url,
                                                                         CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the player: streaming or playing
                            // while it plays, PAUSED while paused.
                            if (sameList && isCurrent)
                            {
                                if (parent.audioService.isPlaying())
                                {
                                    CacheItem.CacheState newState = parent.audioService.isStreaming() ?
                                                                    CacheItem.CacheState.STREAMING :
                                                                    CacheItem.CacheState.PLAYING;
                                    parent.cacheService.setItemState(url, newState);
                                    changed = true;
                                }
                                else if (parent.audioService.isPaused())
                                {
                                    parent.cacheService.setItemState(url,
                                                                     CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; continue skips items that need
                    // no change, so changed stays false for them.
                    count = parent.playlist.size();

                    for (int n = 0; (n < count) && !isCancelled(); ++n)
                    {
                        AudioItem item = parent.playlist.getItem(n);

                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        boolean isDownloaded = parent.cacheService.isDownloaded(url);

                        if (!isDownloaded)
                        {
                            continue;
                        }

                        CacheItem cacheItem = parent.cacheService.getCacheItem(url);

                        if (cacheItem.cached)
                        {
                            boolean exists = keepFiles &&
                                    (parent.cacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new java.io.File(parent.cacheService.getCachePath(cacheItem.fileName)).exists());

                            if (!exists)
                            {
                                // The file is gone, so remove the protection from deletion.
                                parent.cacheService.setItemFlag(url, false);
                            }
                            else
                            {
                                continue;   // Nothing needed on this pass.
                            }
                        }
                        else
                        {
                            // for each one that's marked as downloaded,
                            // check if we want to keep the file or not.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;    // nothing needed on this pass
                            }

                            boolean exists = keepFiles &&
                                    (parent.cacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new java.io.File(parent.cacheService.getCachePath(cacheItem.fileName)).exists());

                            // if keeping files and the file's there, pin it.
                            if (exists)
                            {
                                parent.cacheService.setItemFlag(url, true);
                            }
                            else
                            {
                                parent.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        }

                        changed = true;
                    }
                }
            }
            else if (parent.playlist != null)
            {
                AudioCacheService acService = parent.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }


        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the activity's thread after doInBackground; a cancelled run or one with no
            // change does not redraw.
            Boolean updateList = (Boolean) result;

            if (!isCancelled() && updateList && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
