/*
 * Runs a screen that lists audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar, and a per-track context menu for info, sharing and setting sounds. onStart
 * binds AudioService and registers three local broadcast receivers, and onStop undoes both.
 * Commands reach the service as startService intents, and the screen follows the service's state
 * through refreshPlaybackUi and the broadcasts. The playlist is either built from resource arrays
 * in onCreate or loaded and expanded by Audio347134_PlaylistManager, whose broadcasts replace the
 * playlist field. Shuffle and repeat modes are kept in shared preferences, which outrank the
 * playlist's own modes.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio347134 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Fields the track info dialog shows. fillTrackInfo writes them and onPrepareDialog for dialog
     * 2 reads them. onSaveInstanceState stores each under its own key, so a recreated activity can
     * show the same dialog again without fetching anew. An empty or null value hides that section
     * of the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read from the live view only
     * in onSaveInstanceState while the dialog shows. It is reset to 0 whenever new info is shown
     * and applied through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched. Context menu group 6 sets it before showDialog(3).
     * showTrackInfoFromItem, a cancelled progress dialog, a failed asset open and onDestroy clear
     * it. It is saved as "GettingTrackInfo", and a restored non-null value counts like an open
     * dialog when onCreate picks the playlist's maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task started by onPrepareDialog for dialog 3. It is kept so that cancelling the
     * progress dialog, and onDestroy, can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream url for which MetadataFetchTask reported error code -3 or -1. isNewTrackInfoHtml
     * refuses that url, so asking again for the same stream's info shows the empty result at once
     * instead of fetching. volatile makes a write from one thread visible to reads on another. Its
     * saved key is "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state. Several checks compare it with the no_track string to tell
     * whether a real title is shown.
     */
    private String statusText;

    private PlayerType playerType;
    /**
     * These two hold a sound request that waits on a permission. pendingPermissionRequest holds
     * the sound kind (1 ringtone, 2 notification, 3 alarm, matching the context menu groups) and
     * pendingSoundType holds the track index. -1 in either means nothing is pending. Every path
     * that ends the request, granted or refused, sets both back to -1.
     */
    private int pendingSoundType;
    private int pendingPermissionRequest;
    /**
     * Views looked up lazily with findViewById and then cached. onStop drops trackTitleView and
     * seekBar, so the next use looks them up again. refreshPlaybackUi looks up seekBar on every
     * call.
     */
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy. Between onStop and
     * the next connection it still points at the last bound service. Every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. The context menu actions call it directly when it is set
     * and fall back to sending intents to AudioCacheService otherwise.
     */
    private AudioCacheService audioCacheService;
    /**
     * Running cache reconciliation task, cancelled and dropped in onStop.
     */
    private Audio347134.CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refresh item of the options menu. It is null before the menu is created and when the
     * playlist is not expandable. startRefreshAnimation uses that null to decide whether to
     * animate now or once the menu exists.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioCacheApi refreshTask;
    private View trackInfoView;
    /**
     * True while the info dialog is open. showTrackInfoFromItem sets it, and the dialog's button
     * and cancel listener clear it. It is saved so that onPrepareDialog refills the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set. refreshAnimating records a refresh animation
     * requested before the refresh menu item existed. needRefreshAction decides whether the
     * refresh item stays in the menu. playlistExpandable decides whether the playlist comes from
     * the playlist manager rather than straight from resource arrays.
     */
    private boolean serviceBound , serviceBinding, cacheBound, autoPlayPending, retainedInstance, refreshAnimating, needRefreshAction, playlistExpandable;
    /**
     * The constructor sets every *MenuEnabled flag and shareButtonEnabled to true. Each menu flag
     * gates both the context menu entry and its handler. blinkVisible is the visibility the blink
     * timer applies on its next tick.
     */
    private boolean ringtoneMenuEnabled, notificationMenuEnabled, alarmMenuEnabled, shareMenuEnabled, shareButtonEnabled, blinkVisible;
    /**
     * selectedColor and normalColor tint the controls and are replaced by applyThemeColors at the
     * end of onCreate. autoPlayTrack is a track index from the launching intent, or -1 when there
     * is none. It is consumed by whichever of onServiceConnected or refreshPlaylistView first
     * finds both a playlist and a service.
     */
    private int selectedColor, normalColor, lastRotation, autoPlayTrack, toolbarColor;
    /**
     * Shared by every instance of this activity; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Passed to AppConfig.getAppName when a share text has no track details. -1 is the value the
     * constructor gives it.
     */
    int fallbackTitleId;

    /**
     * Created in the constructor, so it posts to the thread that creates the activity, the main
     * thread. showTrackInfoFromItem and the asset failure path post through it so that dialogs
     * change on that thread.
     */
    private final Handler handler;

    /**
     * Sets the sentinels: -1 for autoPlayTrack, lastRotation, fallbackTitleId and both pending
     * permission fields. It also sets placeholder colors that onCreate replaces through
     * applyThemeColors.
     */
    public Audio347134()
    {
        fallbackTitleId = -1;
        playerType = PlayerType.STREAM;
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
        toast = null;
        selectedColor = 0xdfffffff;
        normalColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareButtonEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls and then reconciles
     * playlists. A non-empty service playlist that isSamePlaylist reports equal replaces the local
     * one, so both sides share index and order. A null or empty service playlist receives the
     * local one. A different non-empty service playlist is left alone, and the controls then show
     * no track. Last, a pending auto-play request is served.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The service instance comes through the binder's serviceReference. The code below
            // still checks it for null.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track on this playlist makes the current time blink, as the Paused
            // broadcast does.
            if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }
            if(playlist != null && audioService != null)
            {
                Playlist playlist1 = audioService.getPlaylist();
                if(playlist1 != null && playlist1.size() != 0)
                {
                    if(playlist.isSamePlaylist(playlist1))
                    {
                        playlist = playlist1;
                        // Each time the service gets or keeps this playlist, its startIndex is set
                        // to 0 and auto-start is turned off. onClick, playTrackAt and the context
                        // menu actions do the same.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(playlistadapter != null)
                        {
                            playlistadapter.setPlaylist(playlist1);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack takes precedence over autoPlayPending, and both are cleared once
                // served, so a reconnect after a later onStart does not start the track again.
                // Nothing is played while the local playlist is null, because this whole block is
                // skipped then.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it calls switchToFile before requestLoad. A
     * disconnect clears refreshTask as well as the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio347134_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            refreshTask = null;
        }
    };

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        return;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio347134_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets up the controls and restores saved state, then gets a playlist by one of three start
     * paths. The local flag marks that an info dialog was showing or a fetch was pending. Either
     * case lowers the maximum age sent with the load request to 0.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio347134_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(-1) passes View.NO_ID, so the inflated view keeps the id its own
            // layout gives it instead of taking one from the stub.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }

        // Play and pause are looked up only when not already cached. updatePlayPauseButtons later
        // switches between the two by making one visible and the other gone.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);

        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);

        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);

        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);

        // The list gets an adapter only in refreshPlaylistView. Until a playlist arrives it has
        // none, so code that reads getAdapter checks for null.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        boolean flag;
        if (bundle != null) {
            // flag starts as the saved dialog state and also becomes true when a fetch was
            // pending. Either case passes a maximum age of 0 below.
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                flag = true;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A saved status text is shown at once rather than waiting for the service connection.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            flag = false;
        }
        Intent intent = getIntent();
        // The intent is read only on a fresh start. After recreation the auto-play request was
        // already served or dropped, and reading it again would start the track a second time.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // There are three start paths. If the manager is not loading and the list is
        // expandable, it is loaded from the JSON file. If it is not expandable, it is built here
        // from the resource arrays. If the manager is still loading or expanding it, only the flags
        // are recomputed on a fresh start, and the spinner shows while the manager is expanding.
        if (!Audio347134_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio347134_track_types, R.array.Audio347134_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long l;
                // Maximum age sent with LOAD is 86,400,000 ms, which is 24 hours, on a plain
                // start. It is 0 when the activity is recreated with the info dialog open or a
                // fetch pending.
                if (!showingTrackInfo && !flag)
                    l = 86400000L;
                else
                    l = 0L;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
                // PlaylistManagerReceiver handles. That receiver is registered in onStart, which
                // runs after this call.
                Intent intent1 = new Intent("com.norbefen.djdangdut.Audio347134.PlaylistManager.action.LOAD", null, this, Audio347134_PlaylistManager.class);
                intent1.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347134_playlist.json");
                intent1.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
                startService(intent1);
            } else {

                // Builds the playlist at once from four parallel resource arrays, with modes from
                // preferences and the class name as playlist id, then shows it. No manager round
                // trip is needed on this path.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Audio347134/playlist_795908_547916_347134";
                playlistexpander = playlistexpander.fromResources(this, R.array.Audio347134_track_files, R.array.Audio347134_track_titles, R.array.Audio347134_track_descriptions, R.array.Audio347134_track_types);
                playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander.shuffleMode = getShuffleMode();
                playlistexpander.repeatMode = getRepeatMode();
                playlistexpander.playlistId = getClass().getName();
                playlist = playlistexpander.build();
                refreshPlaylistView();
            }
        } else
        {
            if (bundle == null) {
                // Only on a fresh start; after recreation both flags came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio347134_track_types, R.array.Audio347134_track_files);
            }
            if (Audio347134_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        // "window" is Context.WINDOW_SERVICE. The current rotation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme instead of from a
        // given color.
        applyThemeColors(-1);
        return;
    }

    /**
     * Builds the two managed dialogs: 2 shows track info, and 3 is the progress dialog shown while
     * the info is fetched. onPrepareDialog fills 2 and starts the fetch for 3 on every show.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch (i)
        {
            case 2:
                // trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int j)
                    {
                        // OK and cancel both clear the flag, so the dialog is not treated as open
                        // when state is saved.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        showingTrackInfo = false;
                    }

                }).create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        if(infoTask != null)
                        {
                            // Cancelling stops the fetch and removes the managed dialog, so the
                            // next showDialog(3) builds a new one. Nothing happens when no task is
                            // stored, as after the fetch has ended.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                }
                );

                return progressdialog;

            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh items according to the
     * flags. The share item is pinned to the toolbar with showAsAction 2, SHOW_AS_ACTION_ALWAYS. A
     * refresh animation requested while the menu did not exist starts here, once refreshMenuItem
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareButtonEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Stops the fetch task and the blink timer so that neither touches the views after the
     * activity is gone. audioService is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items consumed here return true and the rest go to the superclass,
     * including the repeat items while there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is stored before the manager is asked to expand the playlist
                // again.
                savePlaybackPosition();
                openPlaylistManager();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                // With a track in the service, the share text is the service's now-playing text
                // wrapped in listening_to, unless that text is empty or the no_track string. The
                // current item's uri follows when the item is shareable. Without a service track,
                // buildNowPlayingText formats the local current item. If both give nothing, the
                // text names the app instead.
                String s = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if(audioitem != null && audioitem.isShareable())
                    {
                        if(s.length() > 0)
                        {
                            s = s + " ";
                        }
                        s = s + audioitem.uri;
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    s = buildNowPlayingText(playlist.getCurrentItem());
                }
                String s1 = s.length() == 0
                        ? getString(R.string.listening_to, AppConfig.getAppName(this, fallbackTitleId)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s1);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop goes to the service as an intent with its own stop action. The item counts
                // as handled even without a service.
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if(!handled)
        {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Saves the list scroll position and playback index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        // retainedInstance is set true in onRetainCustomNonConfigurationInstance and false here.
        retainedInstance = false;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // Each of the five sections below follows one rule. A non-empty value sets the text
            // and makes heading, divider and text VISIBLE (0). An empty or null value makes all
            // three GONE (8). The title alone falls back to track_has_no_title instead of hiding.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(0);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(0);
                    }
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(8);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(8);
                    }
                    if(artistText != null)
                    {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(0);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(0);
                    }
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(8);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(8);
                    }
                    if(albumText != null)
                    {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(0);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(0);
                    }
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(8);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(8);
                    }
                    if(yearText != null)
                    {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(0);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(0);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(8);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(8);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(0);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(0);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(8);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(8);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else
        if(i == 3)
        {
            // Preparing the progress dialog starts the fetch for pendingTrackItem. Live streams
            // use MetadataFetchTask, unless their URL is null or the one recorded in lastBadHtml;
            // then an empty result is shown at once. Assets are read through an
            // AssetFileDescriptor, and everything else goes through StreamInfoTask.
            final AudioItem item = pendingTrackItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    if(isNewTrackInfoHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo result)
                            {
                                showTrackInfoFromItem(item, result);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -3 and -1 keep the stream's url
                                if(code == -3 || code == -1)
                                {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        // infoTask is set before execute so that cancelling the progress dialog
                        // can stop the request.
                        infoTask = streamTask;
                        streamTask.execute(new String[] {
                                item.uri
                        });
                        return;
                    }
                    // With a null url or the recorded bad url, the dialog shows just the item
                    // title and description.
                    showTrackInfoFromItem(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                    {
                        // The tags are not shown: the dialog shows the item's own title and description.
                        showTrackInfoFromItem(item, ShoutcastInfo.empty());
                    }
                };
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try
                    {
                        // The asset path is the playlist folder joined to the item uri: folder
                        // "tracks" and uri "a.mp3" give "tracks/a.mp3". A null or empty folder
                        // leaves the uri as it is.
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String s = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(s)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // openFd fails for a missing asset and for one stored compressed. The
                        // fetch is abandoned, but the dialog still opens through the handler with
                        // the item's own title and description.
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    showTrackInfoFromItem(item, ShoutcastInfo.empty());
                                }

                            }
                            );
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their uri by
                // StreamInfoTask, with the same listener.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[] {
                        item.uri
                });
                return;
            }
            // Without an item there is nothing to fetch. The progress dialog is then removed
            // through the handler, after this prepare call has returned.
            if(handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                }
                );
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes. getShuffleMode and getRepeatMode
     * read preferences first, so the menu agrees with the toggle buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if(menuitem != null)
        {
            SubMenu submenu1 = menuitem.getSubMenu();
            if(submenu1 != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // OFF, and any mode not named below, checks repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = submenu1.findItem(itemId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.resumeAds();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog fields and flags that onCreate reads back. The scroll offset is
     * written only while the dialog is open and its view exists; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // A pending fetch is saved so that onCreate restores it and counts it like an open dialog
        // when it chooses the maximum age.
        if(pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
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
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and registers the receivers each time the screen becomes visible;
     * onStop undoes all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service when needed. PLAYER_TYPE 0 is the value sent with
        // every player intent here.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, com.norbefen.djdangdut.AudioService.class);
            intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered through LocalBroadcastManager, so only broadcasts from
        // inside this app reach it. The null check keeps a second onStart from registering a
        // duplicate.
        if(audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
            }
        }
        // On a first start this runs before the connection arrives. audioService is still null
        // then, so the controls show no track until onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels cache work, unbinds, unregisters all three receivers, drops cached views and stops
     * the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio347134_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forgetting these views makes setTrackTitle look the title view up again. With seekBar
        // null, the seekBarUpdater loop also ends at its next run.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * i is a toolbar color, or -1 for none, and paints the control bar. j goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened in
     * requestWriteSettingsPermission. The result code is not consulted; the permission state
     * decides. If writing is now allowed and a request is pending, it moves on to the storage step
     * with the same sound kind and track index. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int activityRequestCode, int activityResultCode, Intent data) {
        if (50 == activityRequestCode) {
            if (canWriteSystemSettings()) {
                if ((-1 != pendingPermissionRequest) && (-1 != pendingSoundType))
                    requestStoragePermissionForSound(pendingPermissionRequest, pendingSoundType);
            } else {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(activityRequestCode, activityResultCode, data);
        return;
    }

    /**
     * Handles the transport buttons and the two mode toggles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Start playback service
                    if (audioService != null) {
                        // Play hands the local playlist to the service and starts the local
                        // current index, or index 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // If the service holds this playlist, prev and next go to it. Otherwise only
                    // the local current index moves and the list redraws to mark the new track,
                    // without starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggle between shuffle modes
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                    // new state.
                    if (Playlist.ShuffleMode.SEQUENTIAL == shuffleMode) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Toggle between repeat modes
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Context menu items carry the track index as item id and the action as group id, as
     * onCreateTrackContextMenu adds them. Groups 1 to 3 set a sound, 4 shares, 6 shows info, and
     * 11 to 19 drive downloading, playback and cache state. An item id of -1 or an unknown group
     * goes to the superclass. Every handled group returns true, even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (-1 == trackIndex)
            return super.onContextItemSelected(item);
        else {

            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs write-settings permission first and storage permission
                    // second. Each step records the pending sound kind and track index.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionForSound(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionForSound(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionForSound(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // Share the selected track
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // The share text comes from buildNowPlayingText and falls back to the
                            // app name when it is empty.
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String shareText = buildNowPlayingText(item1);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, fallbackTitleId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // Setting pendingTrackItem before showDialog(3) matters, because
                            // onPrepareDialog for 3 reads it to start the fetch.
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        // Download then play, only for downloadable items that are not live
                        // streams. A PLAY intent for AudioService carries the track index,
                        // playlist id, manager prefix, the title when there is one, and a
                        // PendingIntent that reloads the saved playlist. It is wrapped in a
                        // PendingIntent and handed to the cache service, directly when bound or
                        // through a DOWNLOAD intent with AUTOPLAY true.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents from
                            // matching and replacing earlier ones made from equal intents.
                            int rc = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String customTitle = item1.title;

                            Intent startIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                startIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", currentPlaylist.id);
                            startIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio347134_PlaylistManager.getPrefix());

                            if (customTitle != null && !customTitle.isEmpty()) {
                                startIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", customTitle);
                            }

                            Intent loadIntent = Audio347134_PlaylistManager.createLoadIntent(this, "Audio347134_playlist.json");
                            startIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, rc, startIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        // Download without playing, for the same kind of items. The cache service
                        // is called directly when bound and through a DOWNLOAD intent with
                        // AUTOPLAY false otherwise.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the track.
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the service holds this playlist and the track
                    // is its current one.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean dataSetChanged = false;
                        // For the current track on the service, restart seeks to 0 and resets its
                        // stored progress. Any other track only has its progress reset, which
                        // needs a bound cache service. The list redraws when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            dataSetChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            dataSetChanged = true;
                        }
                        if (dataSetChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deleting the cached file works whether or not the cache service is bound.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item1.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", item1.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The request code is the sound kind given to requestPermissions: 1 ringtone, 2 notification,
     * 3 alarm. pendingSoundType holds the track index. Every outcome, including a refusal or an
     * empty result array after an interrupted request, ends by clearing the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item
     * and, for a ringtone, telephony. The first failed check shows a toast naming the sound type.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int trackType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(trackType)), Toast.LENGTH_LONG).show();
        else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(trackType)), Toast.LENGTH_LONG).show();
                    else {
                        // Ringtones need a phone; notification and alarm sounds are allowed
                        // without one.
                        if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == trackType))
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else{
                            Intent intent;
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", trackType);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts. Any other value throws
     * IllegalArgumentException, and setTrackAsSound is only called with those three.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelId);
    }

    /**
     * Records the pending request, then asks the user in a dialog. OK opens the system screen that
     * grants this package write-settings access, with request code 50, which onActivityResult
     * picks up. Cancel, any other button or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingSoundType = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * From API 23, writing system settings needs a per-app grant checked with
     * Settings.System.canWrite. On earlier versions it is granted at install, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return (Settings.System.canWrite(this));
        }
        else {
            return true;
        }
    }

    /**
     * Second permission step. With storage permission granted, the sound is set at once and the
     * pending state cleared. Otherwise the system is asked for the permission, with the sound kind
     * as request code, after an explanation dialog when a rationale should be shown. The pending
     * state then stays until onRequestPermissionsResult.
     */
    private void requestStoragePermissionForSound(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingSoundType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio347134.this, permissions, pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, soundType);
            }
        } else {

            // Sound kinds 1, 2 and 3 map to ringtone, notification and alarm, as in
            // onRequestPermissionsResult.
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as without telephony. When no
     * TelephonyManager is available, the device is taken to have one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((null == tm) || (TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType()));
    }

    /**
     * The local current index moves first, even when nothing plays. The item comes from the
     * adapter, so without an adapter, an item or a service nothing starts. The service gets the
     * local playlist and then a play intent with the index. The title view is forgotten so that it
     * is looked up anew.
     */
    private void playTrackAt(int trackIndex) {
        Intent intent;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, the same play intent binds it and
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and then to the service's playlist, updates the
     * indicator, stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                // The service playlist is shuffled too when there is no local playlist or
                // hasSameOrder reports an order different from the local one; otherwise it is left
                // as it is.
                if ((null == playlist) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored under PLAYLIST_MODE, the key getShuffleMode reads. commit
                // writes the file before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it selectedColor. SEQUENTIAL and any other mode
     * reset the icon and tint it normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = normalColor;
                    break;

                case SHUFFLE:
                    color = selectedColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Follows the same order as setShuffleMode: service, local playlist, indicator, preference
     * REPEAT_MODE, then the optional toast. Repeat needs no reorder, so both sides just take the
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, and both end
     * tinted selectedColor. OFF and unknown modes show the plain icon in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = normalColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The preference wins. With a preferences object, the stored name, or SEQUENTIAL when nothing
     * is stored, is the answer, so the playlist and service fallbacks run only when
     * getAppPreferences returns null. A stored string that names no mode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (null == mode) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode, for the repeat mode under key REPEAT_MODE with OFF as
     * default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (null == mode) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Private preferences file that holds the two modes. The list position uses getPreferences
     * instead, a separate file for this activity alone.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row as listIndex, storing NO_POSITION (-1) as 0. When a
     * playlist exists, it also saves the playback state and current index. refreshPlaylistView
     * scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Shows the current playlist. The first call creates the adapter with this activity as click
     * and context menu listener, and later calls swap the playlist into it. It then restores the
     * list position and serves a pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // Apply the adapter
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio347134);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending auto-play track if the service is stopped,
        // or paused on another playlist.
        if ((playlist != null) && (audioService != null)) {
            // autoPlayTrack wins over autoPlayPending and is cleared even when nothing plays.
            // Example: with the service paused on this same playlist, neither condition holds, so
            // the track is not started and the request is still dropped. Without any request, the
            // method returns before touching autoPlayPending.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                    playTrackAt(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Used when playback stops: the seek bar goes back to 0 and the time reads 0:00.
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

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking only once the time view has been looked up, and makes it visible so it cannot
     * stay hidden after an off phase of the blink.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startRefreshAnimation() {
        // Animate the refresh button now if the menu is ready, otherwise once it is
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Clearing refreshAnimating keeps onCreateOptionsMenu from restarting an animation that was
     * requested before the menu existed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }


    private void showToast(String message) {
        // Show toast message
        if ((null != message) && (message.length() > 0)) {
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
     * False for a null url or for the url in lastBadHtml. While lastBadHtml is null, every
     * non-null url passes.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty name whose getCachePath path exists on
     * disk. CacheSyncTask uses it to check that a cache record still has its file.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fills the fields the info dialog shows. A null result, or one that is the
     * ShoutcastInfo.empty() instance, yields the item title alone and an empty stream section.
     * Otherwise the stream's song title goes below the item title after a blank line: "Station"
     * and "Song" give "Station", an empty line, then "Song". The stream section lists status,
     * listeners against the limit, peak, maximum and bitrate, one per line. Artist, album and year
     * are always emptied, so their rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
        String shoutcastText;
        // Only the shared ShoutcastInfo.empty() instance counts as empty, because it is compared
        // by identity.
        if (result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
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
     * Ends a fetch. The task and pending item are cleared at once, and the dialog work is posted
     * to the main thread handler, so callers on other threads still change dialogs on that thread.
     * The posted step removes the progress dialog, fills the fields, resets the scroll offset,
     * marks the dialog as showing and shows dialog 2.
     */
    private void showTrackInfoFromItem(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Carries the service's current track into a new playlist before the service receives it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareForMerge();
                // Both callers assign the playlist field first, so this compares the service's
                // list with the new one. If they are equal, only the playback state is copied. If
                // isSamePlaylist reports a different list, the method returns and the service
                // keeps its own.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by uri. Example: service index 4 pointing at the playing track
                    // gives the new list index 4; index -1 with the track at 6 in the new list
                    // gives 6. An invalid result leaves the new list's index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // This is also reached when the service has no playlist yet. The start index restarts
            // with the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids match the actions in onContextItemSelected, and every item's id is the row
     * position. The info entry appears only when the row has an item, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // If we were given a valid playlist & position, show the options
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The pause button shows only when force is true and the service holds this playlist; in every
     * other case the play button shows. Example: a Playing broadcast passes true, a Paused or
     * Stopped broadcast false.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean showPause = (force && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats the title with optional details in parentheses. Title "Song", artist "Band" and
     * album "Live" give "Song (Band, Live)"; with only an album, "Song (Live)". A shareable item
     * gets its URL appended after a space. Without a title the URL alone is used; with neither, the
     * result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((null != artist) && (artist.length() > 0));
                boolean hasAlbum = ((null != album) && (album.length() > 0));
                boolean hasYear = ((null != year) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlaying = item.uri;
            }
        }
        // The result is wrapped in the listening_to string. An empty result stays empty, so
        // callers can fall back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * True whenever isSamePlaylist reports the service's playlist equal to this one, whether the
     * service is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }

        return result;
    }

    /**
     * Brings the controls in line with the service, and does nothing without a seek bar view. When
     * the service is absent or holds another playlist, everything resets to 0:00 and no_track.
     * Otherwise the seek bar spans the duration and shows the position.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when none is shown yet, so a title set
                    // by a broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Keep the seek bar updated while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist.
                        // While a service exists, the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = getTimeText(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private static String getTimeText(int timePosition) {
        return TimeFormatter.format(timePosition);
    }

    /**
     * Polls the position once a second while the service plays. It reposts itself only while
     * playing, and stops once onStop sets seekBar to null or audioService is gone.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeText = getTimeText(currentPosition);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Flashes the current time while paused. Each tick flips the view between VISIBLE and
     * INVISIBLE, which keeps its layout space. startTimeBlink starts it, and resetTimeBlink and
     * onDestroy stop it.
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
     * Asks the manager to expand the playlist. The expander carries only path, source, modes and
     * id, while the four resource array ids travel in the intent. The built playlist is handed
     * over with setCurrentPlaylist. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void openPlaylistManager() {
        Intent intent = new Intent("com.norbefen.djdangdut.Audio347134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347134_PlaylistManager.class);

        // Build the expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio347134/playlist_795908_547916_347134";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio347134_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347134_track_files);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347134_track_titles);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347134_track_descriptions);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347134_track_types);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347134_playlist.json");
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The intent carries only the filename; the playlist to save is handed over beforehand with
     * setCurrentPlaylist.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.norbefen.djdangdut.Audio347134.PlaylistManager.action.SAVE", null, this, Audio347134_PlaylistManager.class);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347134_playlist.json");
        Audio347134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A color of -1 takes the toolbar theme's text color as selectedColor and keeps the old value
     * if the theme attribute does not resolve; any other value is used as it is. normalColor is a
     * dimmed variant when the theme resolves and equals selectedColor otherwise. Buttons, title
     * and times take selectedColor. The shuffle and repeat indicators take normalColor until
     * updateModeIndicators retints them by mode.
     */
    private void applyThemeColors(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (0 != theme)
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, theme));
        }
        else
            selectedColor = color;
        normalColor = selectedColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != theme) {
            normalColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, theme), selectedColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

    /**
     * Follows AudioService broadcasts. Every broadcast is ignored unless the service holds this
     * playlist, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Paused keeps the position and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    // Stopped clears a real title to empty text but leaves no_track in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // The list redraws after every state change so the rows can show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            } else
            if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String timeText = getTimeText(pos);
                    setCurrentTimeText(timeText);
                }
            } else
            if("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    // Prevent track title from being reset in the middle of setting a new track
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // An empty or missing text shows no_track.
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else
            if (!"com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norbefen.djdangdut.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. TRACK_CHANGED is received but changes
                // nothing.
                String msg = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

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

    /**
     * Follows the playlist manager's broadcasts. A loaded or expanded playlist replaces the local
     * one, a missing saved playlist triggers expansion from resources, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playNow is computed before the playlist field is replaced, so it compares the
                // service's list with the old local one. A service without a list also qualifies.
                boolean playNow = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes from preferences override those stored in the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylistData = Audio347134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylistData != null)
                {
                    playlist = newPlaylistData;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back to the file. The EXPANDED branch below sends
                    // no such request.
                    savePlaylistToFile();
                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if((audioService != null) && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            } else
            if ("com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                openPlaylistManager();
            } else
            if ("com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playNow = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylistData = Audio347134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylistData != null)
                {
                    playlist = newPlaylistData;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else
            if (!"com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norbefen.djdangdut.Audio347134.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws for a status string that names no PlaylistStatus. Only
                    // ERROR_EXPANDING needs action, since it would otherwise leave the spinner
                    // running.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch(statusCode)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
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

    /**
     * Reconciles the cache service's records with the cached files and with playback, in the
     * background. It reads everything through activity, which must be set before execute, and
     * stops early when cancelled. Its Boolean result says whether any record changed, and
     * onPostExecute redraws the list on true.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio347134 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist trackList = activity.playlist;
            boolean synced = false;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if(trackList != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a list other than the service's, AudioItem.empty() is the current item,
                    // so no track counts as current.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    synced = false;
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if(activity.audioCacheService.isDownloaded(url))
                            {
                                // A cached record whose file is gone, or any cached record while
                                // caching is disabled, loses its cached flag. A DOWNLOADED record
                                // whose file exists becomes cached; without its file it falls back
                                // to NONE.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached)
                                {
                                    if(!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        synced = true;
                                    }
                                } else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    synced = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not live starts downloading. A record left PLAYING or STREAMING
                                // for a track that is not the service's current one is set to
                                // STOPPED.
                                if(queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }
                            // The current track of the service's list gets STREAMING, PLAYING or
                            // PAUSED from the service. A service that is neither playing nor
                            // paused leaves its record as it is.
                            if(sameList && isCurrentTrack)
                            {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, newState);
                                synced = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service, only the file checks run and playback states are not
                    // touched.
                    int trackCount = activity.playlist.size();
                    synced = false;
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            if(activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached)
                                {
                                    if(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                synced = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(synced);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean synced = (Boolean)obj;
            // The list redraws only when the task was not cancelled, something changed and the
            // view still exists.
            if(!isCancelled() && synced && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
