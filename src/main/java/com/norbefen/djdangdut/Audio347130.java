/*
 * Shows one playlist in a list, drives its playback through a bound AudioService, and offers
 * per-track actions: setting a track as ringtone, notification or alarm sound, sharing, showing
 * track info, and downloading through AudioCacheService. onCreate builds the control bar and gets
 * the playlist, either synchronously from resource arrays or asynchronously through
 * Audio347130_PlaylistManager. onStart binds the playback service and registers local receivers
 * for the playback, playlist manager and ringtone services, and onStop reverses each step.
 * onServiceConnected and the playlist receiver reconcile the activity's playlist with the
 * service's so both work on one list and auto-play happens once. Shuffle and repeat modes are
 * stored in named shared preferences, while scroll position and playback state go to this
 * activity's own preferences.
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

/**
 * Activity to display and control the audio playlist and playback.
 */
public class Audio347130 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * The preference key for list position
     */
    private static final String LIST_POSITION = "listIndex";

    /**
     * The preference key for playlist repeat mode
     */
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    /**
     * The preference key for player (playlist) state
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * The preference key for current track
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * The preference key for playlist shuffle mode
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The maximum playlist age in milliseconds that we will accept.
     */
    private static final long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Dialog ID for track info dialog
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Dialog ID for the progress dialog shown while track info is retrieved
     */
    private static final int DOWNLOAD_PROGRESS_DIALOG = 3;

    /**
     * Request code for the permission to modify system settings, on Marshmallow or
     * greater
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    /**
     * The Group ID for setting content as ringtone
     */
    private static final int SET_AS_RINGTONE = 1;

    /**
     * The Group ID for setting content as notification sound
     */
    private static final int SET_AS_NOTIFICATION_SOUND = 2;

    /**
     * The Group ID for setting content as alarm sound
     */
    private static final int SET_AS_ALARM_SOUND = 3;

    /**
     * The Group ID for sharing information about content
     */
    private static final int SHARE_AUDIO = 4;

    /**
     * The Group ID for getting info about a track
     */
    private static final int GET_TRACK_INFO = 6;

    /**
     * The Group ID for downloading a track and playing it
     */
    private static final int START_DOWNLOAD = 11;

    /**
     * The Group ID for downloading a track without playing it
     */
    private static final int QUEUE_DOWNLOAD = 12;

    /**
     * The Group ID for cancelling a download
     */
    private static final int CANCEL_DOWNLOAD = 13;

    /**
     * The Group IDs for playing a track
     */
    private static final int PLAY_TRACK = 14;
    /**
     * Handled exactly like PLAY_TRACK in onContextItemSelected: both start playback of the
     * selected index through playTrackAt.
     */
    private static final int PLAY_TRACK_ALTERNATE = 15;

    /**
     * The group ID for pausing a track
     */
    private static final int PAUSE = 16;

    /**
     * The group ID for stopping a track
     */
    private static final int STOP = 17;

    /**
     * The group ID for stopping a track and going to its beginning
     */
    private static final int STOP_AND_BEGINNING = 18;

    /**
     * The group ID for deleting a downloaded track
     */
    private static final int DELETE_DOWNLOAD = 19;

    /**
     * These request codes have two jobs. They are stored in pendingPermissionAction and passed as
     * the requestCode to requestPermissions, so onRequestPermissionsResult can map the answer back
     * to a sound type. Their values 1 to 3 match the menu group IDs SET_AS_RINGTONE and its two
     * neighbours, but the two sets are read in different places.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    private static boolean verboseLogging = true;

    /**
     * One instance is shared by every instance of this activity and is consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();

    /**
     * The background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * The status text (current track title) shown in the music controls.
     */
    private String statusText;

    /**
     * The audio service that plays the content.
     */
    private AudioService audioService;

    /**
     * The broadcast receiver that listens for messages from the audio service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Indicates whether the audio cache service is bound or not.
     */
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Many context actions check it for null and fall back to
     * starting AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService cacheService;

    /**
     * The broadcast receiver that listens for messages from the set ringtone
     * service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The broadcast receiver that listens for messages from the playlist
     * manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The manager used to receive the broadcasts of the services.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The audio cache task, used to sync the cache with the playlist.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The view for track info.
     */
    private View trackInfoView;

    /**
     * The scroll position in the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * The title, album, artist, year and shoutcast status we show in the track
     * info.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;

    /**
     * The description shown in the track info.
     */
    String trackInfoDescription;

    /**
     * The item for which track info is being retrieved, or null.
     */
    AudioItem pendingTrackItem;

    /**
     * The most recent track-info loader task
     */
    TrackInfoTask trackInfoTask;

    /**
     * The stream address whose status page could not be read the last time.
     */
    volatile String lastBadHtml;

    /**
     * Determines whether playlist can be expanded or not.
     */
    private boolean playlistExpandable;

    /**
     * Indicates an autoplay of the first track that should occur once the
     * service is bound
     */
    private boolean autoPlayPending;

    /**
     * Indicates whether we're retaining the current activity instance
     */
    private boolean retainingInstance;

    /**
     * The UI recycler view and layout manager objects
     */
    protected RecyclerView recyclerView;

    /**
     * Read by savePlaybackPosition to store the first fully visible row and by
     * refreshPlaylistAdapter to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item that we use to start or stop the progress wheel
     */
    private MenuItem refreshMenuItem;

    /**
     * Indicates that the refresh progress should be shown once the refresh
     * menu item is available
     */
    private boolean refreshProgressPending;

    /**
     * Indicates whether a refresh action is needed or not
     */
    private boolean refreshActionNeeded;

    /**
     * Indicates that the track info dialog is being shown
     */
    boolean showingTrackInfo;

    /**
     * The playlist that we're currently using (and pushing into the audio
     * service).
     */
    private Playlist playlist;

    /**
     * Cleared to null when the cache service disconnects.
     */
    private AudioCacheApi trackInfoHolder;

    /**
     * The seek bar used to show stream progress and to provide seeking.
     */
    private SeekBar seekBar;

    /**
     * The text view displays the current play time.
     */
    private TextView currentTimeView;

    /**
     * The text view that displays the total time available.
     */
    private TextView totalTimeView;

    /**
     * The text view used for the track title and/or status.
     */
    private TextView trackTitleView;

    /**
     * Both buttons are looked up lazily here, in onCreate and in updatePlayPauseButtons. Once
     * updatePlayPauseButtons has run, exactly one of them is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AppConfig.getAppName for the fallback share text.
     */
    int defaultSourceId = -1;

    /**
     * Indicates what operation we want to perform once the required
     * permission has been granted
     */
    private int pendingPermissionAction = -1;

    /**
     * Indicates the track index (in the current playlist) that we want to use
     * for the pending permission operation
     */
    private int pendingTrackIndex = -1;

    /**
     * The player type that we are using.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A toast we use for showing simple text.
     */
    private Toast toast = null;

    /**
     * The foreground color for the music controls.
     */
    private int normalColor = -536870913;

    /**
     * The color for the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;

    /**
     * Indicates whether the service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Indicates whether the service bind has been requested.
     */
    private boolean bindRequested = false;

    /**
     * Indicates whether the "set ringtone" context menu option is enabled.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Indicates whether the "set notification sound" context menu option is
     * enabled.
     */
    private boolean notificationEnabled = true;

    /**
     * Indicates whether the "set alarm sound" context menu option is enabled.
     */
    private boolean alarmEnabled = true;

    /**
     * Indicates whether the "share" context menu option is enabled.
     */
    private boolean shareEnabled = true;

    /**
     * Indicates whether the "share" action is shown in the action bar.
     */
    private boolean shareActionVisible = true;

    /** Whether the current-time text is currently visible while blinking. */
    private boolean blinkVisible = false;

    /**
     * Handler for UI updates.
     */
    private final Handler handler = new Handler();

    /**
     * The last display rotation we've seen.
     */
    private int displayRotation = -1;

    /** The first auto-play track to start playing. */
    private int autoPlayTrack = -1;

    /**
     * The service connection for the playback service
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Called after bindService succeeds. It stores the service and refreshes the controls,
        // then reconciles playlists. If the service already holds a non-empty list that
        // isSamePlaylist matches with ours, the activity adopts the service's object, so both
        // share one current index and order. If the service holds no list or an empty one, ours is
        // pushed into it. Finally any auto-play requested before binding is carried out and the
        // mode indicators are redrawn.
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // Every later step in this callback checks audioService for null. A binder whose
            // reference yields null therefore only skips the playlist reconciliation and the
            // auto-play.
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // Runs before reconciliation, so the controls first show whatever the service was
            // already doing at bind time.
            updateControls();

            // If we're playing the playlist, but the service is paused...
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // A paused service that is playing this playlist is shown by blinking the
                // current-time text. AudioServiceReceiver gives the same cue on a Paused
                // broadcast.
                startBlinking();
            }

            // Both objects must exist. While the playlist manager is still loading, playlist is
            // null here, and reconciliation happens later in PlaylistManagerReceiver through
            // syncWithServicePlaylist.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list is treated like no list at all, and the else branch
                // replaces it with ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // When the service holds a non-empty but different playlist, neither list is
                    // touched and the service keeps playing its own.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's object keeps the current index and shuffle order
                        // that the service is already using, so list highlighting and prev/next
                        // agree with playback.
                        playlist = servicePlaylist;

                        // The start index is reset and auto-start turned off for the adopted list.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter is only switched over when it already exists. Otherwise the
                        // playlist field, which now points at the service's list, is used when
                        // refreshPlaylistAdapter creates the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack comes from the AutoPlayTrack extra on a fresh start and takes
                // priority over autoPlayPending. Both are cleared afterwards so the request is
                // carried out only once, here or in refreshPlaylistAdapter, whichever first runs
                // with both playlist and service present.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // When no specific track was requested but the pending flag is set, the first
                    // track is played.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when reconciliation was skipped, so after each connect the shuffle and
            // repeat indicators match the stored preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared here. The audioService reference stays as it is until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * The service connection for the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Stores the cache service and marks it bound. It then switches the service to the shared
        // cache file before requesting the load of this activity's own cache file, so the load is
        // issued after the switch.
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder cacheServiceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)cacheServiceBinder.serviceReference.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Audio347130_cache.dat");
        }

        // Clears the bound flag and trackInfoHolder on disconnect. The cacheService reference
        // itself is left in place.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            trackInfoHolder = null;
        }
    };

    /**
     * Blinks the current-time text view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips currentTimeView between visible and invisible. Because blinkVisible
        // starts false, the first tick hides the text and the second shows it again.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The delayed runnable that handles updating the seek bar and time-played
     * labels as the audio progresses.
     */
    private Runnable progressRunnable = new Runnable()
    {
        // Updates the seek bar and current-time text, then reposts itself every 1000 ms on the
        // seek bar while the service reports playing. The chain therefore ends once playback
        // stops, or once onStop clears seekBar and the null check returns early.
        @Override
        public final void run()
        {
            if ((audioService == null) || (seekBar == null))
            {
                return;
            }
            final int position = audioService.getPosition();
            // -1 means the service has no position yet. The progress is still set to -1, which the
            // seek bar clamps to 0, and the text falls back to 0:00.
            if (position == -1)
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            if (audioService.isPlaying())
            {
                // The runnable is reposted only while isPlaying is true, so a pause or stop ends
                // the update chain at the next tick.
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Labels reported to the base class for analytics; the title comes from the activity title
     * string resource.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio347130_activity_title);
    }

    /**
     * The base class is told to show a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Marks this as a list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The base class's custom window colouring is turned off.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a shared resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared reachabilityHelper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return reachabilityHelper.isReachable(this, "material");
    }

    /**
     * Builds the screen and obtains the playlist in a fixed order. The control bar is inflated
     * before its buttons are looked up, and the recycler view is set up before
     * refreshPlaylistAdapter can run. Saved state is restored before the playlist load, because
     * that state decides the load's maximum age. The playback service is not bound here; onStart
     * does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio347130_activity_title);

        // The controls live in a ViewStub. Inflating with NO_ID keeps the inflated root's own id,
        // so later lookups such as the music_controls background change in onToolbarSwatchReady
        // use the layout's ids.
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null)
        {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsViewStub.inflate();
            if (inflatedView == null)
            {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        // Each button lookup is null-checked, so a layout without one of the controls still works.
        // All listeners route to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // One local variable is reused for the prev, next, shuffle and repeat buttons.
        ImageButton next = (ImageButton)findViewById(R.id.prev);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        next = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        next = (ImageButton)findViewById(R.id.indicator_repeat);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        // The recycler view is required: setHasFixedSize is called on it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the restored state shows the track info dialog or a pending info
        // request. That later makes the playlist load use a maximum age of 0 instead of one day.
        boolean retrievingTrackInfo = false;

        // Restores the track info dialog contents, the refresh-menu flags and the expandable flag.
        // onSaveInstanceState writes them under the same keys, and any key change must be made in
        // both places.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retrievingTrackInfo = showingTrackInfo;
            // The key string must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means an info request was in progress. The progress dialog that is
            // restored with the activity starts the fetch again in onPrepareDialog.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                retrievingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Shows the saved status text right away, before the service reconnects and
                // updateControls runs.
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not auto-play again.
        if (startingIntent != null && savedInstanceState == null)
        {
            // -1 means no auto-play. Any other value is played once both the playlist and the
            // service are available.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // The pending flag is cleared on every create; only autoPlayTrack carries an auto-play
        // request from the intent.
        autoPlayPending = false;

        // Unless the manager is loading or expanding, an expandable playlist is loaded
        // asynchronously from its file, and any other is built here from the resource arrays.
        // While the manager is busy, the expandable flag is recomputed only on a fresh start,
        // because the bundle restored it otherwise.
        if (!Audio347130_PlaylistManager.isLoading(this))
        {
            // Determine whether the playlist is loaded by the playlist manager
            // or built from the R resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio347130_track_types, R.array.Audio347130_track_files);
            if (playlistExpandable)
            {
                // The refresh menu item is kept only when this flag is set; onCreateOptionsMenu
                // removes it otherwise.
                refreshActionNeeded = true;
                // The age limit sent to the manager depends on the restored state. Example: with
                // the track info dialog showing, 0 ms is sent; otherwise it is DAY_IN_MILLIS, that
                // is 86,400,000 ms.
                long maxPlaylistAgeMillis = showingTrackInfo || retrievingTrackInfo ? 0L : MAX_PLAYLIST_AGE;
                Intent intent = new Intent("com.norbefen.djdangdut.Audio347130.PlaylistManager.action.LOAD", null, this, Audio347130_PlaylistManager.class);
                intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347130_playlist.json");
                intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
                // to PlaylistManagerReceiver. A not-loaded result triggers expandPlaylist.
                startService(intent);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once. It uses the same path, source, modes and playlist id that
                // expandPlaylist gives its template.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio347130/playlist_795908_547916_347130";
                expander = expander.fromResources(this, R.array.Audio347130_track_files,
                        R.array.Audio347130_track_titles, R.array.Audio347130_track_descriptions,
                        R.array.Audio347130_track_types);
                // The shuffle and repeat modes are read from the stored preferences, so a rebuilt
                // list keeps the user's last choice.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Set the activity name to filter by
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                refreshActionNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio347130_track_types, R.array.Audio347130_track_files);
            }
            // If the manager is already expanding, the refresh progress is shown, or remembered
            // until the menu exists.
            if (Audio347130_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // The window service is fetched by its string name, and the current rotation is stored in
        // displayRotation.
        final Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means there is no toolbar accent yet, so the colours come from the toolbar theme's
        // text colour. onToolbarSwatchReady repeats this once a real accent is known.
        applyThemeColors(-1);
    }

    /**
     * -1 means "no colour" for primary. A real primary recolours the control bar background.
     * applyThemeColors then recolours the icons with the accent, or with the theme's text colour
     * when the accent is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Computes two colours. normalColor is used for the play and pause buttons, prev and next, the
     * title and both times. accentColor is a dimmed version of normalColor, used for the shuffle
     * and repeat indicators while their mode is off. With accent -1 and a toolbar theme that does
     * not resolve, normalColor keeps its previous value.
     */
    private void applyThemeColors(int accent)
    {
        if (accent == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeResId));
            }
        }
        else
        {
            normalColor = accent;
        }
        // accentColor starts equal to normalColor and is dimmed only when the toolbar theme
        // attribute resolves to a resource.
        accentColor = normalColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, themeResId), normalColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(normalColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(normalColor);
        }

        ImageView indicator = (ImageView)findViewById(R.id.prev);
        if (indicator != null)
        {
            indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.next);
        if (indicator != null)
        {
            indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the dimmed colour here. updateShuffleIcon and updateRepeatIcon later
        // switch them to normalColor when a mode is on.
        indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Handles the return from the system write-settings screen. If access is now granted and an
     * action is pending, the flow continues to the storage permission check. Otherwise the pending
     * action is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_CODE)
        {
            if (canWriteSettings())
            {
                // Both pending values must be set. requestWriteSettings sets them together before
                // opening the settings screen.
                if ((pendingPermissionAction != -1) && (pendingTrackIndex != -1))
                {
                    checkStoragePermissionAndSet(pendingPermissionAction, pendingTrackIndex);
                }
            }
            else
            {
                // Without write access the ringtone request is dropped, and the user must start
                // again from the context menu.
                pendingPermissionAction = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels the running track-info task with interruption, clears the pending item, drops the
     * service reference and stops the blinker before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Saves the scroll position and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list index in a shared preference
        savePlaybackPosition();
        // Reset on every pause. onRetainCustomNonConfigurationInstance sets it again later during
        // a configuration change.
        retainingInstance = false;
    }

    /**
     * requestCode is the pending action (1, 2 or 3) passed by checkStoragePermissionAndSet.
     * Example: a grant for code 2 calls setAsSound with TYPE_NOTIFICATION on pendingTrackIndex. A
     * denial or an empty result array leaves the sound unset, and unknown codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including codes handled by the base
        // class.
        pendingPermissionAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads resume on restart only when the playlist is expandable.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resumeAds();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Records that this instance is being retained across a configuration change before
     * delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes the keys that onCreate reads back. pendingTrackItem is saved only while an info
     * request is pending, so its absence on restore means none was pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog.
        if (showingTrackInfo && (trackInfoView != null))
        {
            // The scroll offset is read from the live dialog view. When the dialog is not showing,
            // no offset is written and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Analytics event names holder.
     * @return Event name
     */
    private static String analyticsEventName()
    {
        // Lowercasing "Audio" and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service and registers the three local receivers; onStop undoes each step.
     * bindRequested blocks a second bindService call while one is outstanding, because
     * serviceBound only becomes true in onServiceConnected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Look up our player type setting.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService, so playTrackAt and onStop both see that a bind was
            // requested.
            bindRequested = true;
            // The bind intent carries player type 0. BIND_AUTO_CREATE creates the service if it is
            // not already running.
            Intent intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only after onStop has cleared it, so each start registers it
        // once.
        if (audioReceiver == null)
        {
            // The filter lists the five playback broadcasts that AudioServiceReceiver tests for.
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Five playlist manager broadcasts. The receiver acts on loaded, not loaded, expanded
            // and error, and does nothing on saved.
            IntentFilter playlistFilter = new IntentFilter("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Enable/disable based on validity of the playlist and whether the player is playing it.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
     * then unbinds and unregisters what onStart set up. It also drops cached views so they are
     * looked up again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Only expandable playlists are written to the playlist file; resource-built ones are
        // rebuilt in onCreate.
        if (playlistExpandable && !Audio347130_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is checked too, because a bind may be outstanding without a connection
        // yet. unbindService pairs with that bindService call.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setTrackTitle and updateControls look these views up again. Clearing seekBar also makes
        // progressRunnable return without reposting.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshProgressPending, so the spinner is not shown again from that
        // flag when the menu is rebuilt.
        hideRefreshProgress();
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to the
     * flags. refreshMenuItem is kept only when a refresh action is needed, and a progress request
     * made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is cleared when the item is removed, so showRefreshProgress falls back
        // to the pending flag.
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show the refresh progress that was requested before the menu existed.
            if (refreshProgressPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu item that matches the stored mode each time the menu opens. The radio
     * state therefore follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Reflect current shuffle mode.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int modeMenuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = subMenu.findItem(modeMenuItemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Reflect current repeat mode.
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeMenuItemId;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS, such as OFF, maps to the
                // off item.
                switch (mode)
                {
                    case ONE_TRACK:
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                modeItem = subMenu.findItem(modeMenuItemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and passes the rest to the base class. Menu calls pass a null
     * message, so mode changes made from this menu show no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle choices set handled to false after changing the mode, so the base class
            // also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices are applied only when a playlist exists. Without one, the item goes
            // to the base class unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePlaybackPosition();
                expandPlaylist();
                // Set the event
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
            {
                // Builds the share text in priority order. First comes the service's now-playing
                // text plus the item URI if it is shareable. Next is the activity's current track
                // via describeTrack. Last is the listening_to text with the app name. The service
                // branch is taken whenever the service has a track, even one from another
                // playlist. Example: now playing "Song A" with a shareable item gives
                // listening_to("Song A"), a space, then the URI.
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isShareable())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem trackItem = playlist.getCurrentItem();
                    nowPlaying = describeTrack(trackItem);
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, defaultSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as a start command carrying the service's own stop action, not
                    // as a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState still
     * keeps it. The view is looked up lazily and cached until onStop or playTrackAt clears it.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Caches the current-time view, which the blinker and stopBlinking also use.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * The total-time view is looked up lazily and cached like the other text views.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Negative indexes are ignored; any other index is passed straight to playTrackAt.
     */
    @Override
    public final void onTrackClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrackAt(trackIndex);

        // Set the event
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item uses the group ID to name the action and the track index as its item ID, and
     * onContextItemSelected reads both back. Info is offered only when the item exists. Every
     * option is added only if its enabled flag is set.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(GET_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option also needs telephony, using the same rule as
            // isTelephonyAvailable.
            if (ringtoneEnabled && isTelephonyAvailable())
            {
                menu.add(SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(SET_AS_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(SET_AS_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(SHARE_AUDIO, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the current index on the activity's playlist, pushes that playlist to the service, and
     * sends the play action with the index. The item is taken from the adapter. If the item is
     * null or the service reference is missing, only the index changes and nothing plays.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Looking the item up through the adapter also checks that the index exists in the
        // displayed list.
        AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((trackItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            // Each explicit play resets the start index and turns auto-start off.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The same intent is used to start the service and, if the connection is gone, to bind
            // it again.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);

            // Start the service before calling bindService().
            startService(intent);

            // Clearing the cached title view makes updateControls fetch the now-playing text
            // again.
            trackTitleView = null;
            // Without a live connection, onServiceConnected refreshes the controls once the bind
            // completes.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update UI
            updateControls();
        }
    }

    /**
     * Routes the control-bar buttons by view id. Prev and next go to the service only when it
     * plays this playlist. Otherwise they just move the playlist's current index and redraw the
     * list, so the next play starts there.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();
        switch (viewId)
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    // Pushes the playlist again before playing, so play uses the current playlist
                    // object. The index is the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Set the event
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.prev:
            {
                // isPlayingCurrentPlaylist guarantees audioService is non-null in this branch.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Otherwise just update the playlist.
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
            break;
            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Update the playlist only.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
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
            break;
            // Toggles between the two shuffle modes and shows a toast naming the new state.
            case R.id.indicator_shuffle:
            {
                // Toggle shuffle mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
            {
                // Cycle the repeat mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
            break;
        }
    }

    /**
     * Decodes the group ID as the action and the item ID as the track index. Each case handled
     * here returns true even when nothing was done, for example with no playlist, item or service.
     * The base class only sees items without a position or with unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();

        // Items without a track position are handled by the base class.
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int context = menuItem.getGroupId();
        // Track info starts by opening the progress dialog. onPrepareDialog then starts the
        // matching fetch for pendingTrackItem.
        if (context == GET_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null)
                {
                    trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;
                    showDialog(DOWNLOAD_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (context)
        {
            case SET_AS_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Setting a sound needs two grants in order. Write access to system settings
                    // is checked first, then storage access in checkStoragePermissionAndSet.
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_RINGTONE, position);
                    }
                }
                return true;
            case SET_AS_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case SET_AS_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                return true;
            case SHARE_AUDIO:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            String description = describeTrack(trackItem);
                            // An empty description, meaning no title and no URI, falls back to the
                            // listening_to text with the app name.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppConfig.getAppName(this, defaultSourceId))
                                    : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            case START_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);

                    // The track must be downloadable and not a live stream.
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        int playPendingIntentRequestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        // Builds the play command for the downloaded track. It carries the index,
                        // player type, playlist id, the manager's action prefix and, when
                        // non-empty, the title.
                        Intent intent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", position);
                        intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null)
                        {
                            intent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        intent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio347130_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty())
                        {
                            intent.putExtra("com.norbefen.djdangdut.extra.TITLE", trackTitle);
                        }
                        Intent playlistLoadIntent = Audio347130_PlaylistManager.createLoadIntent(this, "Audio347130_playlist.json");

                        intent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                IdGenerator.next(), playlistLoadIntent, 0));
                        // Each PendingIntent gets its own request code from
                        // IdGenerator.next(). With flags 0, PendingIntents whose intents
                        // differ only in extras and share a request code resolve to the same
                        // instance, so shared codes would merge the track index, playlist id and
                        // title of different requests.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playPendingIntentRequestCode, intent, 0);

                        // Download the track and play it when it's ready.
                        if (pendingIntent != null)
                        {
                            // When the cache service is bound, the URI and the play PendingIntent
                            // go straight to it. Otherwise the same request is sent as a DOWNLOAD
                            // intent with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Download request used when the cache service is unbound.
                                Intent downloadIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            // Set the event
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a download without playback. It uses the same downloadable and non-live
            // checks as START_DOWNLOAD, and the unbound fallback sends AUTOPLAY false.
            case QUEUE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs a bound cache service; there is no intent fallback, so the item is
            // consumed without effect.
            case CANCEL_DOWNLOAD:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            case PLAY_TRACK:
            case PLAY_TRACK_ALTERNATE:
                playTrackAt(position);
                // Set the event
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing. For any other row the item is consumed silently.
            case PAUSE:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    // The start index is reset and auto-start turned off before pausing.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    // The start index is reset and auto-start turned off before stopping.
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // For the track the service is playing, this seeks to 0 and resets its stored cache
            // progress. For any other row it only resets the stored progress, which needs the
            // cache service. The list is redrawn only when something changed.
            case STOP_AND_BEGINNING:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // The start index is reset and auto-start turned off before rewinding.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Reset playback location to start of track.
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
                        // Update the UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletion goes to the bound cache service, or to a DELETE intent when it is unbound.
            case DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Expands (or populates) the Audio347130 playlist.
     */
    private void expandPlaylist()
    {
        // Asks the playlist manager to expand the list. It hands the manager a template with this
        // activity's path, source, modes and playlist id through setCurrentPlaylist, plus the four
        // resource array IDs. The expanded list is saved to the same JSON file that the load
        // reads. The result returns as PLAYLIST_EXPANDED, and the spinner stops there or on an
        // expand error.
        Intent intent = new Intent("com.norbefen.djdangdut.Audio347130.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347130_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio347130/playlist_795908_547916_347130";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Set the activity name to filter by
        expander.playlistId = getClass().getName();
        Audio347130_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347130_track_files);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347130_track_titles);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347130_track_descriptions);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347130_track_types);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347130_playlist.json");
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Checks the storage permission and sets the track as a system sound.
     */
    private void checkStoragePermissionAndSet(int ringtoneType, int trackIndex)
    {
        // Stores the action and index first, so the permission callback or the rationale dialog
        // can resume the action later.
        pendingPermissionAction = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirm dialog comes first. OK requests the
            // permission with the pending action as request code; Cancel or dismissal clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio347130.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code is the action value (1 to 3), which onRequestPermissionsResult maps
            // back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // perform deferred operation immediately
        switch (ringtoneType)
        {
            // Permission is already granted, so the sound is set at once and the pending state is
            // cleared below.
            case REQUEST_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow modifying the system settings.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        // Stores the action and index, then asks the user. OK opens the system screen that grants
        // this app write access to settings. The answer comes back in onActivityResult under
        // WRITE_SETTINGS_CODE, where the pending action resumes.
        pendingPermissionAction = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The data URI names this app's own package, so the screen opens
                                // on this app's entry.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
                                startActivityForResult(intent, WRITE_SETTINGS_CODE);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionAction = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks each condition before starting SetRingtoneService: external storage must be mounted,
     * the index valid, the item not a live stream, and for ringtones the device must have
     * telephony. Each failure shows a toast, naming the sound type where that applies. The service
     * reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int type)
    {
        // The storage check comes first, so it is reported even when no playlist exists.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds skip the telephony check; only ringtones need it.
                if ((!isTelephonyAvailable()) && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", trackItem);
                intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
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

    /**
     * Update the playlist view to accommodate any changes and scroll to the
     * previous position.
     */
    private void refreshPlaylistAdapter()
    {
        // Without the recycler view nothing is shown or auto-played.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created on first use with this activity as context, track listener
            // and context-menu listener. Later calls only swap in the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio347130));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored index is the first fully visible row saved by savePlaybackPosition, or 0
            // when none was saved.
            int scrollToPosition = prefs.getInt(LIST_POSITION, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollToPosition);
            }
        }

        // Also attempt to play the auto-play track if appropriate.
        if ((playlist != null) && (audioService != null))
        {
            // An auto-play starts only when the service is stopped, or paused on a different
            // playlist. A service that is playing, or paused on this same playlist, is left alone.
            // The request is dropped either way.
            if (autoPlayTrack >= 0)
            {
                boolean playingMatchesFilter = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingMatchesFilter))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingMatchesFilter = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingMatchesFilter))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored mode name from the named preferences, defaulting to OFF. The fallbacks to
     * the playlist and then the service apply only if the preferences object is null. A stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.RepeatMode mode = sharedPreferences != null ?
                Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()))
                : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Uses the same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.ShuffleMode mode = sharedPreferences != null ?
                Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, redraws the icon, stores
     * the mode name, and shows a toast if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service's list is handled on its own because it may be a different object from the
        // activity's list.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when hasSameOrder reports false.
            // Otherwise the shuffle above is relied on.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                // Save to the shared pref.
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears
                // and before any later getShuffleMode call.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle drawable and dims it with accentColor. SHUFFLE keeps the
     * current drawable and colours it with normalColor.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            // Set the proper color based on mode
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon in normalColor.
     * ALL_TRACKS shows the plain icon, and the final setColorFilter gives it normalColor.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            // Set the proper icon and color based on mode
            int color;
            switch (mode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    // Use another icon for repeat one
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the current shuffle and repeat modes on the indicators.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The service gets the mode through its own setRepeatMode, while the activity's playlist gets
     * it as a field. The icon, the stored preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist, then asks the manager
     * to save it to the JSON file. The resulting PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.norbefen.djdangdut.Audio347130.PlaylistManager.action.SAVE", null, this, Audio347130_PlaylistManager.class);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347130_playlist.json");
        Audio347130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Mode preferences live in a named file that any component opening the same name shares.
     * Scroll position and playback state use getPreferences, which is private to this activity
     * class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 if there is none, plus the playlist's playback
     * state name and current index. Example: with rows 3 to 9 fully visible, 3 is saved.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // Save the list index and playlist state in a shared preference
        int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION is returned when no row is fully visible, for example in an empty list.
        if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
        {
            firstVisibleItemIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(LIST_POSITION, firstVisibleItemIndex);

                if (playlist != null)
                {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Both buttons report to okHandler, which tells them apart by the which argument. Back or
     * outside dismissal goes to cancelHandler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okHandler,
                                   DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Determines whether the audio service is playing the playlist of this
     * activity.
     *
     * @return true if the service's playlist matches ours
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Determines whether we can write system settings (ringtone, alarm tone,
     * and/or notification tone). On Marshmallow and greater, we may have to ask
     * for permission.
     *
     * @return True if settings can be written, always true before Marshmallow
     */
    private boolean canWriteSettings()
    {
        // Before API level M, writing system settings needs no runtime grant, so the value stays
        // true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Retrieves the set-as-sound-type name.
     *
     * @param soundType the sound type
     * @return the localized name for the sound type
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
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
                // setAsSound only passes the three sound types, so it never reaches this
                // exception.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Determines whether the device has telephony.
     *
     * @return true unless the device reports no phone type
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as available. Only PHONE_TYPE_NONE disables ringtone
        // options and setting ringtones.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Displays a toast for a specified string.
     *
     * @param message the string to display
     */
    private void showToast(String message)
    {
        // One toast is created lazily and reused, with its text replaced on each call.
        if ((message != null) && (message.length() > 0))
        {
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
    }

    /**
     * Shows the progress indicator on the refresh action, or remembers to show
     * it once the menu is available.
     */
    private void showRefreshProgress()
    {
        // Expanding the action view shows the progress. When the item does not exist yet, the
        // pending flag lets onCreateOptionsMenu apply it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }

    /**
     * Hides the progress indicator on the refresh action.
     */
    private void hideRefreshProgress()
    {
        // Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does
        // not show the spinner.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Creates the two managed dialogs. The info dialog's layout is kept in trackInfoView, so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view; OK or cancel
     * clears showingTrackInfo. On cancel, the progress dialog stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Inflated with no parent, because the dialog builder attaches it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DOWNLOAD_PROGRESS_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed instance, so the next showDialog
                            // creates and prepares a fresh one, which starts a new fetch.
                            removeDialog(DOWNLOAD_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the views from the
     * trackInfo fields. For the progress dialog it starts the fetch for pendingTrackItem, so this
     * is where info loading actually begins.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The fields are filled only while showingTrackInfo is true.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView infoText;

                    infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (infoText != null)
                    {
                        // An empty or null title shows the track_has_no_title text.
                        infoText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section (artist, album, year, stream status, description)
                    // hides its heading, divider line and text when its value is null or empty,
                    // and shows all three otherwise.
                    View artistLabel, artistLine;
                    artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumLabel, albumLine;
                    albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearLabel, yearLine;
                    yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    View scLabel, scLine;
                    scLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if (scLabel != null)
                        {
                            scLabel.setVisibility(View.GONE);
                        }
                        if (scLine != null)
                        {
                            scLine.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (scLabel != null)
                        {
                            scLabel.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null)
                        {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descLabel, descLine;
                    descLabel = trackInfoView.findViewById(R.id.description_heading);
                    descLine = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if (descLabel != null)
                        {
                            descLabel.setVisibility(View.GONE);
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (descLabel != null)
                        {
                            descLabel.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the track info view.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout has given the
                                // scroll view its content. The saved offset is restored only in
                                // the branch that shows a description.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;

            case DOWNLOAD_PROGRESS_DIALOG:
            {
                // Captured in a final local because the callbacks below run later, after
                // pendingTrackItem may have been cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // Live streams get a status lookup. Other items get their tag metadata from an
                    // asset or a stream.
                    if (item.type.isLiveStream())
                    {
                        // Read the stream status, unless it failed for this stream before.
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackItem = item;
                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
                            {
                                @Override
                                public void onResult(ShoutcastInfo result)
                                {
                                    // A null result or the empty instance stores the address in
                                    // lastBadHtml. The next info request for the same stream then
                                    // skips the lookup and shows plain info.
                                    if ((result == null) || (result == ShoutcastInfo.empty()))
                                    {
                                        // Remember the stream so its status isn't requested again.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // The empty result that follows records the address.
                                }
                            };
                            MetadataFetchTask fetcher = new MetadataFetchTask(listener);
                            trackInfoTask = fetcher;
                            // The fetch runs as a background task; showTrackInfo posts the dialog
                            // work through the handler.
                            fetcher.execute(item.uri);
                            return;
                        }
                        // Used when the lookup is skipped: the dialog shows the title and
                        // description with no status section.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    // Kept as pending until the listener clears it on result.
                    pendingTrackItem = item;
                    // Get track info from the track's metadata.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The values are copied before clearing the task and pending item. The
                            // dialog work is then posted through the handler.
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showItemInfo(item, title, artist, album, year);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened by path, with the playlist folder as a prefix when it is
                    // non-empty. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                    // empty folder opens "a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Build the asset filepath.
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filepath = (folder != null) && !"".equals(folder) ? folder + "/" + filename : filename;
                            AssetFileDescriptor sourceDescriptor = getAssets().openFd(filepath);
                            assetTask.execute(sourceDescriptor);
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still appears, using the
                            // item's own title, artist, album and year.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showItemInfo(item, item.title, item.artist, item.album, item.year);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset items are read from their URI by a background task.
                    StreamInfoTask localTask = new StreamInfoTask(listener);
                    trackInfoTask = localTask;
                    localTask.execute(item.uri);
                    return;
                }
                // With no pending item, the progress dialog is simply closed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DOWNLOAD_PROGRESS_DIALOG);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Shows the track info dialog with the given metadata of a track.
     */
    private void showItemInfo(AudioItem item, String title, String artist, String album, String year)
    {
        // Closes the progress dialog, then fills the fields. The item's own title is used when the
        // metadata title is empty. The stream status is blank so its section hides, and the scroll
        // position resets to the top.
        removeDialog(DOWNLOAD_PROGRESS_DIALOG);
        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Fills the track info fields from an item and its stream status.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        // With a usable status result, the title gets the current song after a blank line, and the
        // status text lists online state, listeners, peak, maximum and bitrate, one per line.
        // Example: item "Radio" with song "Hit" gives "Radio", two line separators, then "Hit".
        // Without a result only the title and description are set, and the other fields become
        // empty.
        String statusString;
        // The empty result is compared by identity, so only the exact instance returned by empty()
        // counts as empty.
        if ((metadata != null) && (metadata != ShoutcastInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // A status of 0 shows offline; any other value shows online.
            statusString = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            statusString = "";
        }
        trackInfoShoutcast = statusString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a stream.
     * @param item The item for which we show metadata.
     * @param metadata The stream status, or the empty result if unavailable.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        // Clears the task and pending item at once, but fills and shows the dialog in a handler
        // post, after the progress dialog has been removed.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DOWNLOAD_PROGRESS_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns a descriptive string for a track, used for sharing.
     *
     * @param track the track to describe
     * @return the "listening to" text for the track
     */
    private String describeTrack(AudioItem track)
    {
        // Builds "title (artist, album, year)" from the parts that are present, adds the URI when
        // the track is shareable, and wraps the result in listening_to. Example: title "Song",
        // artist "A" and year "1999" give "Song (A, 1999)". With no title the URI is used alone.
        // With neither, the result is empty and callers fall back to the app name text.
        String description = "";
        if (track != null)
        {
            String title = track.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // If there's info in addition to the title, include it in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                description += title;
                if (track.isShareable())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
            else
            {
                // Without a title, the URI is used whether or not the track is shareable.
                String url = track.uri;
                if ((url != null) && (url.length() > 0))
                {
                    description += track.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Determines whether the status of the given stream should be requested,
     * i.e. it didn't fail the last time.
     *
     * @param html The stream address to inspect.
     * @return True if the status should be requested.
     */
    private boolean isNewHtml(final String html)
    {
        // A null address always counts as not new; any other address counts as new unless it
        // equals lastBadHtml.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Determines whether the cached file of a track exists.
     */
    boolean cachedFileExists(String fileName)
    {
        // The cache service is needed to turn the name into a path. Without it, or with an empty
        // name, the file counts as missing.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Brings the playlist in line with the playlist that the audio service
     * holds, then hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Reconciles a newly loaded or expanded list with the service. Callers set the playlist
        // field to the new list first, so the equality test compares against that list. If they
        // differ and the new list is not the service's playlist, the method returns without
        // touching the service. Otherwise it moves the new list's current index to the track the
        // service is on, copies the playback state and hands the list over. With no service list,
        // the new one is handed over directly.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareForMerge();
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is unset or no longer points at the item it is
                    // playing, the playing item is looked up in the new list, first by item and
                    // then by URI, giving -1 if not found.
                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the current
                    // index as loaded.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current state, so rows can show playing or
                // paused at once.
                newPlaylist.playbackState = audioService.getState();
            }
            // The start index is reset with each new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons.
     */
    private void updateControls()
    {
        // Looks up the seek bar again on each call, then takes one of two paths. When the service
        // plays this playlist it enables seeking, sets the maximum, position and times, refreshes
        // the title if needed, starts progress updates while playing and attaches the seek
        // listener. Otherwise it disables the bar, shows 0:00 and the no_track title, stops
        // blinking and redraws the list.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Everything here depends on the seek bar existing; without it, the buttons and title are
        // not updated either.
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The seek bar's maximum is the service duration, so progress and seeking use
                    // the same units as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when no view is cached, no text is
                    // stored, or the stored text is the no_track placeholder.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionFormat;
                    // -1 means no position yet; the bar and text show 0.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionFormat = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionFormat = "0:00";
                    }
                    setCurrentTime(positionFormat);

                    // A duration of -1 shows 0:00; any other value is formatted by TimeFormatter.
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Attach listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // A new listener is attached on each updateControls call. Only user drags
                    // seek, and only while the service still plays this playlist, but the time
                    // text follows the drag in both cases.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        // User dragged the seek bar.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The return skips the idle branch below.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle branch: the service is absent or plays another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Update the recycler view.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playing flag alone is not enough. The pause button shows only if the service is on this
     * playlist, so a service playing another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button while playing this playlist, otherwise the play button.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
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
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * Resets the seek bar and the current time.
     */
    private void resetSeekBar()
    {
        // Used on Stopped broadcasts. It resets only the position and current time; the total time
        // is left as it was.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts blinking the current-time text.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops blinking the current-time text and leaves it visible.
     */
    private void stopBlinking()
    {
        // The time view is made visible after stopping, because a stop can land on an invisible
        // tick.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Class to handle set-ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Class to handle playlist manager service broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        /**
         * Handles the results of load, expand, save and error broadcasts. Loaded and expanded
         * lists replace the activity's playlist and take the stored modes in place of the file's,
         * then are reconciled with the service and shown. A failed load falls back to
         * expandPlaylist. An expand error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // We can only change the audio service's playlist if it has none
                // or is playing the same playlist
                boolean updateAudioService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back to the playlist field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio347130_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The permission check for updating the service was made above, against the
                    // old playlist, before this replacement.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // A loaded list is written straight back to the file. The expanded branch does
                    // not do this, because the expand request already asked the manager to save.
                    savePlaylist();
                    // Runs after syncWithServicePlaylist, so the service ends up with the new list
                    // even when the sync returned early, as long as the earlier check allowed it.
                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    // If we're playing *this* playlist, but the service is paused...
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the stored list could not be loaded, a full expansion is requested instead,
                // which shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // We can only change the audio service's playlist if it has none
                // or is playing the same playlist
                boolean updateAudioService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist
                Playlist expandedPlaylist = Audio347130_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.norbefen.djdangdut.Audio347130.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only an
                    // expand error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    /**
     * Class to handle {@code AudioCacheService} broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Class to handle {@code AudioService} broadcasts (e.g., state transitions,
     * playback position changes, now-playing updates.)
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from playback broadcasts, but only while the service plays this
         * playlist. Broadcasts about another list are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore all events if the service is playing a different playlist.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

                // A missing state extra or an unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the pause button right away, before playback starts, and
                    // resets the position to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    // Stopped clears the title unless it is already the no_track placeholder.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Playing goes through updateControls to set the duration and restart progress
                    // updates.
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    // Paused blinks the time until a Preparing, Playing or Stopped broadcast stops
                    // it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when it is absent.
                    int position = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text that arrives while the service is stopped
                // blanks any title that is not already no_track.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // Error messages replace the title; a missing message changes nothing.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Syncs the cache states of the playlist's tracks with the files and the
     * playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Every step of doInBackground reads this activity's playlist and services through this
         * reference without a null check, so it must be set before the task runs.
         */
        Audio347130 activity;

        /**
         * Walks the activity's playlist on a background thread and corrects each downloaded
         * track's cache entry against storage and playback. A cached flag without a readable file
         * is cleared. A DOWNLOADED entry is flagged cached if its file exists, or reset to NONE.
         * Queued entries are downloaded when auto-download is on. PLAYING or STREAMING entries for
         * tracks not currently playing become STOPPED. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the item from AudioItem.empty() is
                    // compared against in place of a playing item.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every pass, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isTrackCurrent = item.isSameTrack(playingItem);
                            if (activity.cacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    // A cached entry stays cached only while caching is enabled
                                    // and its file exists.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes cached only under the same two
                                    // conditions; otherwise its state returns to NONE.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when auto-download is on and the
                                // item is downloadable and not live.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !isTrackCurrent))
                                {
                                    // A leftover PLAYING or STREAMING state on a track that is not
                                    // current is turned into STOPPED.
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playback state is written for the current track even if it is
                            // not downloaded: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (playingThisPlaylist && isTrackCurrent)
                            {
                                // Reflect the playback state of the current track.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run; the playback states are left
                    // as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (activity.cacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // A valid cached entry needs no change, so changed is left
                                        // as it is.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fromUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Entries that are neither cached nor DOWNLOADED are
                                        // skipped.
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so onPostExecute can cast the result back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the walk changed something, the
         * task was not cancelled and the recycler view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.recyclerView != null))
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
