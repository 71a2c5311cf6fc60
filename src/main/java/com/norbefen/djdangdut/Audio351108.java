/*
 * Shows a list of audio tracks with play, pause, seek, previous and next controls, and drives
 * playback through a bound AudioService that may already be playing some list. The playlist is
 * either built at once from resource arrays or loaded or expanded by Audio351108_PlaylistManager
 * in the background, which reports back through local broadcasts. Whenever the service connects or
 * a new list arrives, the activity either shares the service's list or hands its own list to the
 * service, then refreshes the seek bar, title and mode icons. Track context menus can set a track
 * as ringtone, notification or alarm sound after permission steps, share text, show track metadata
 * in a dialog, or run cache downloads. Shuffle and repeat modes are kept in shared preferences and
 * read back whenever they are needed. onStart binds and registers receivers, and onStop saves the
 * list, unbinds and unregisters them.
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

import com.norbefen.djdangdut.AudioService.PlaybackState;
import com.norbefen.djdangdut.CacheItem.CacheState;
import com.norbefen.djdangdut.Playlist.RepeatMode;
import com.norbefen.djdangdut.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the music controls and as the adapter's track click and context menu
 * listener; refreshPlaylistAdapter passes this instance to the PlaylistAdapter for both roles.
 */
public class Audio351108 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    // preferences file name
    private static final String PREFERENCES_FILE_NAME = "com.norbefen.djdangdut.AudioActivity";
    // names of keys to store instance state
    private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for lastBadHtml, so that a stream already known to return no metadata is still
     * skipped after the activity is recreated.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Saved so that a refresh animation asked for before the options menu existed still starts
     * once the recreated menu is built.
     */
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    // dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog. The progress dialog with id 3 starts the metadata fetch from
     * onPrepareDialog, and the result later replaces it with dialog 2.
     */
    private static final int SHOUTCAST_INFO_DIALOG = 3;
    private static boolean trackInfoEnabled = true;
    // parent activity checker
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // dynamic color
    int accentColor = -1;
    /**
     * Set from the vibrant swatch in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Placeholder colors that applyThemeColors replaces. The active color tints controls and modes
     * that are on, and the inactive color tints shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Copy of the text last given to setTrackTitle. Comparing it with the no_track string decides
     * whether a new now-playing title may overwrite it, and it is saved across recreation.
     */
    private String statusText;
    // action indicators
    private MenuItem refreshItem;
    /**
     * True when startRefreshAnimation ran before refreshItem existed; onCreateOptionsMenu then
     * starts the animation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    // playlist
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // components of main layout
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    // audio service connection
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and unbinding. serviceBinding covers
     * the time after bindService and before the connection arrives, so onStart and playTrackAt do
     * not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // notifications from audio service
    private AudioServiceReceiver audioServiceReceiver;
    // broadcast manager
    private LocalBroadcastManager broadcastManager;
    // notifications from playlist manager
    private PlaylistManagerReceiver playlistReceiver;
    // notifications from set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;
    // audio cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheRefresher;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    // track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
     * onPrepareDialog restores it, and each new dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. applyTrackInfo fills them, onPrepareDialog reads them,
     * and they round-trip through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // metadata
    AudioItem metadataScan;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose scan returned no metadata. Asking again for the same URI
     * skips the network fetch, and isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be visible. The OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource arrays mark the list as one the playlist manager must expand. It
     * selects background loading over a static build in onCreate, saving in onStop, and ad resume
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the playlist and the service exist; each path
     * that plays clears it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    // pending permission request
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from podcast preferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    // sound management
    private Toast toast = null;
    /**
     * Feature switches that decide which context menu entries are added and whether the chosen
     * action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility to apply on the next blink tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    // message handler
    private final Handler handler = new Handler();
    // saved display rotation setting
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. It
     * plays once, when list and service are both present, and is then set back to -1.
     */
    private int autoPlayTrackIndex = -1;
    // service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Later steps check audioService for null before they use it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlist hand-over below so controls reflect the
            // service's state as soon as it connects.
            refreshPlayerUi();
            if (audioService != null) {
                // The paused time blinks only when the service is playing this activity's list; a
                // pause on another list leaves it steady.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Three outcomes: a service with no tracks gets the local list, a service playing the
            // same media lends its list to this activity, and a service playing other media keeps
            // its own list untouched.
            if ( ( playlist != null ) && ( audioService != null ) ) {
                // if no playlist is loaded in audio service, then set it to the
                // current playlist

                Playlist ap = audioService.getPlaylist();
                // An empty or absent service list is replaced by the local one, with start index 0
                // and auto start off.
                if ( ( ap == null ) || ( ap.size() == 0 ) ) {
                    // no playlist or empty playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else if ( playlist.isSamePlaylist(ap) ) {

                    // This playlist is the same media as the one being played by
                    // the service.  Transfer the service's one to the local variable.

                    playlist = ap;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // refresh the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(ap);
                    }
                }

                // An explicit track index from the launch intent wins over autoPlayFirst. Both are
                // cleared so a later reconnect, such as after onStop and onStart, does not start
                // the track again.
                if ( autoPlayTrackIndex >= 0 ) {
                    // switch to playing item specified precisely
                    playTrackAt( autoPlayTrackIndex );
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;

                } else if ( autoPlayFirst ) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are set from the saved preferences, not from the service list, so they match
            // what the user last chose.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection it keeps a reference to the cache service, switches it to the shared cache
     * data file, then asks it to load this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Audio351108_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The refresher belongs to a connected cache service, so it is dropped with the
            // connection.
            cacheRefresher = null;
        }
    };
    // timers
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current time and then flips blinkVisible, so the time
            // blinks while paused; stopBlinking leaves it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // runnables for delayed execution
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // refreshPlayerUi takes from getDuration.
                    int progress = audioService.getPosition();
                    // A position of -1 means unknown. The bar gets -1, which the widget clamps to
                    // its minimum, and the text shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The updater posts itself again every 1000 ms only while the service is
                    // playing, so the chain ends on pause or stop, and refreshPlayerUi posts it
                    // again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for an item. For example, title "Song", album "Live", no
     * artist and year "1999" give "Song (Live, 1999)". A stream then gets a space and its URI
     * appended. Without a title, the URI alone is used. A null item, or one with neither title nor
     * URI, gives "".
     */
    private String describeTrack(AudioItem ai) {
        String trackInfo = "";
        if (ai != null) {
            String title = ai.title;
            if ((title != null) && (title.length() > 0)) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of album, artist and year is
                // non-empty. For example title "Song" with only artist "Band" gives "Song (Band)",
                // and all three give "Song (Live, Band, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveArtist) {
                        sb.append(artist);
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // Shareable items get their URI appended after a space, so a title "Radio" becomes
                // "Radio" followed by a space and the URI.
                if (ai.isShareable()) {
                    // this is a Shoutcast or other Internet stream
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
                trackInfo = title;

            } else {
                // a track with no title, so use its URI
                String path = ai.uri;
                // An untitled item with an empty or null URI leaves trackInfo empty, so the result
                // is "".
                if ((path != null) && (path.length() > 0)) {
                    trackInfo = ai.uri;
                }
            }
        }

        // An empty description yields "" rather than a bare "listening to" phrase, so callers can
        // test for length 0 and fall back to the app name.
        String statusText = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
        return statusText;
    }

    /**
     * Records the request before anything else, so the asynchronous dialog and permission
     * callbacks know which sound and track to apply. With storage write permission already granted
     * it calls setAsSound at once; otherwise it explains first when the platform suggests it, and
     * the result arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int rc = ContextCompat.checkSelfPermission(this, perm);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            // app does not have permission to write sound and other files
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                // explain what the permission is needed for
                String explain = Audio351108.this.getString(R.string.file_save_permission_request);
                showChoiceDialog(explain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The request code comes from the field saved on entry, which
                                // equals the requestCode argument unless another request overwrote
                                // it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio351108.this, perms,
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request so a later
                                // permission result cannot apply a stale track.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });

            } else {
                String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // No explanation is needed, so the system dialog is shown directly; the answer
                // arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(Audio351108.this, perms, requestCode);
            }

        } else {
            // app already has permission; request codes 1 to 3 are ringtone, notification and alarm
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
            }
            // Cleared once handled. A request code outside 1 to 3 sets nothing but is cleared all
            // the same.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Artist, album and year
     * are always emptied, so the dialog shows only the title, the metadata block and the
     * description.
     */
    private void applyTrackInfo(AudioItem ai, ShoutcastInfo scInfo) {
        String shoutcast = "";
        // The shared empty instance from ShoutcastInfo.empty() is compared by reference and counts
        // as no metadata, the same as null.
        if ((scInfo != null) && (scInfo != ShoutcastInfo.empty())) {
            if (scInfo.getSongTitle().length() > 0) {
                String nl = System.getProperty("line.separator");
                // With a song title the dialog title holds the item title, a blank line and the
                // song, e.g. "Station", two line separators, then "Current Song".
                trackInfoTitle = ai.title + nl + nl + scInfo
                        .getSongTitle();
            } else {
                trackInfoTitle = ai.title;
            }

            StringBuilder sb = new StringBuilder();
            String nl = System.getProperty("line.separator");
            // A non-zero status is shown as online and zero as offline, followed by listener
            // counts, peak, maximum and bitrate, one per line.
            sb.append(getString(scInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                    .append(nl)
                    .append(getString(R.string.metadata_current_listeners, scInfo.currentListeners,
                            scInfo.uniqueListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_peak_listeners, scInfo.peakListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_max_listeners, scInfo.maxListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_bitrate, scInfo.bitrate));

            shoutcast = sb.toString();

        } else {
            trackInfoTitle = ai.title;
        }

        // Without metadata this stays "", which makes onPrepareDialog hide the metadata heading,
        // line and text.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    /**
     * Ends a metadata fetch. The task and scan item are cleared first, so a later
     * onSaveInstanceState does not save a scan that has finished. The UI work is posted to the
     * handler, which runs on the thread that created the activity.
     */
    private void showTrackInfo(final AudioItem ai, final ShoutcastInfo scInfo) {
        metadataTask = null;
        metadataScan = null;

        // update the UI
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // clear the progress dialog
                    removeDialog(SHOUTCAST_INFO_DIALOG);

                    // calculate the track info text
                    applyTrackInfo(ai, scInfo);
                    // A new result always opens with the description scrolled to the top.
                    trackInfoScrollY = 0;
                    // show the track info dialog
                    showingTrackInfo = true;

                    // showingTrackInfo must already be true here, because onPrepareDialog fills
                    // the views only when it is set.
                    Audio351108.this.showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(ai.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only switches to the active tint; every
     * other mode resets the shuffle drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        // update shuffle indicator
        ImageButton ind = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ind != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    ind.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    ind.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            // SRC_IN keeps the icon's shape and replaces its colors with the chosen tint.
            ind.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a mode to the local list and to the service's list, which may be the same object or
     * a different one. It then updates the icon, saves the mode under PLAYLIST_MODE and shows the
     * message if one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist plist = (playlist != null) ? playlist : null;
        if (plist != null) {
            plist.shuffleMode = mode;
            // Only turning shuffle on reorders the list; turning it off here changes the flag and
            // leaves the order as it is.
            if (mode == ShuffleMode.SHUFFLE) {
                plist.shuffle();
            }
        }

        plist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (plist != null) {
            plist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // see if the playlist has the same tracks as the new one
                boolean same = (playlist != null) ? (!plist.hasSameOrder(playlist)) : true;
                if (same) {
                    // shuffle the playlist that the service is playing
                    plist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode, which reads the preference back,
                // sees the new value at once.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and any other mode use the plain repeat icon with the inactive tint. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        // update repeat indicator
        ImageView ind = (ImageView) findViewById(R.id.indicator_repeat);
        if (ind != null) {
            int color;
            switch (mode) {
                case OFF:
                    ind.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    ind.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    ind.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    ind.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    ind.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            ind.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through its setter and the local list through its field. The name
     * is saved under REPEAT_MODE so getRepeatMode can rebuild the enum with valueOf.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a back
     * press or outside touch goes to onCancel instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClick,
                                  DialogInterface.OnCancelListener onCancel) {
        // ask user what to do: allow or deny permission
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel);

        // show dialog
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its list is this activity's list, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        // The buttons are looked up lazily and cached, so this also works before onCreate has set
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks whether a file exists at the cache path the cache service gives for the name. A null
     * or empty name, or no cache service, gives false without touching the file system.
     */
    private boolean isCacheFileReady(String uri) {
        return ((cacheService != null) && (uri != null) && (uri.length() > 0)) ?
                (new File(cacheService.getCachePath(uri))).exists() : false;
    }

    /**
     * True for any non-null URI other than the last stream that had no metadata; while lastBadHtml
     * is null every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * From API 23 changing system sounds needs the user-granted write-settings permission; earlier
     * versions have no such grant and are treated as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of the sound permission chain on API 23 and later. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * continues with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // ask user what to do: go to the permissions panel and manage settings
        // write permission for this app, or do something else
        String explain = Audio351108.this.getString(R.string.write_settings_permission_request);
        showChoiceDialog(explain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent action = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry.
                        action.setData(Uri.parse("package:com.norbefen.djdangdut"));
                        startActivityForResult(action, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Hands a newly loaded or expanded list to the service. If the service is playing the same
     * media from another list object, the track it has selected is found in the new list first,
     * and the service's playback state is copied so the rows show it.
     */
    private void applyPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            // see if the audio service is presently playing a playlist
            Playlist splaylist = audioService.getPlaylist();
            if (splaylist != null) {
                Playlist.prepareForMerge();
                // When the service still holds a list equal to the current local one, no track
                // search is needed.
                if (!splaylist.isEqualTo((Object) this.playlist)) {
                    // Different media: the method returns before setPlaylist, so the service keeps
                    // playing its own list.
                    if (!splaylist.isSamePlaylist(playlist)) {
                        // the audio service is not playing the same media
                        return;
                    }

                    // the audio service is playing the same media, so find the track
                    // it has selected in the new playlist
                    int index = splaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the track
                    // the service is actually playing; otherwise the search below runs. The list
                    // is first searched by item, then by URI, because streams match on URI rather
                    // than title. If the index is still -1, the new list's current track is left
                    // unchanged.
                    if ( ( index == -1 ) ||
                            !AudioItem.isSameTrack(splaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            index = playlist.indexOf(ai);
                            if (index == -1) {
                                // stream URI's must be compared to the ID and not to the title
                                index = playlist.indexOf(ai.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex guards against -1 from a failed search, leaving the new list's
                    // selection as it was.
                    if (playlist.isValidIndex(index)) {
                        // set the selected track in the current playlist
                        playlist.setCurrentIndex(index);
                    }
                }

                // The state is copied even when no track search ran, so the adapter rows show
                // whether the service is playing or paused.
                playlist.playbackState = audioService.getState();
            }

            // apply the playlist to the audio service and reset playback to begin at start position
            audioService.setPlaylist(playlist);
            // Start index 0 is set each time the service is given a list, as in every other
            // hand-over in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Reusing the single toast means two quick shuffle toggles
     * show the second message in place of the first.
     */
    private void showToast(String message) {
        // send the message to a toast
        if ((message != null) && (message.length() > 0)) {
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
     * A toolbarAccent of -1 means none was given. The active color is then taken from the toolbar
     * theme's text color, or kept as before when that theme attribute does not resolve. The
     * inactive color is a dimmed form of the active color.
     */
    private void applyThemeColors(int toolbarAccent) {
        if (toolbarAccent == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            activeColor = (theme != 0) ? ThemeUtils.getTextColor(
                    ThemeUtils.wrap(this, theme)) : activeColor;

        } else {
            // use the toolbar text color
            activeColor = toolbarAccent;
        }

        // start with all the accents using the same color
        inactiveColor = activeColor;

        // update the accent colors
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar theme the inactive color stays equal to the active one, so modes that
        // are on and off look the same.
        if (theme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, theme),
                    activeColor);
        }

        // update the icon colors
        ImageView indicator = (ImageView) findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView ind = (TextView) findViewById(R.id.track_title);
        if (ind != null) {
            ind.setTextColor(activeColor);
        }
        ind = (TextView) findViewById(R.id.time_current);
        if (ind != null) {
            ind.setTextColor(activeColor);
        }
        indicator = (ImageView) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint for modes that are on.
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // set the total time text color
        ind = (TextView) findViewById(R.id.time_total);
        if (ind != null) {
            ind.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the index gives
     * an item, that it is not a live stream, and that a ringtone request is on a device with a
     * phone radio. Each failure shows its own toast. The work is then left to SetRingtoneService
     * with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist plist = playlist;
            if (plist != null) {
                // An index outside the list, such as -1, gives null and leads to the
                // could-not-get-item toast.
                AudioItem ai = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(Audio351108.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        // device has no cellular phone radio, so setting the ringtone makes no sense
                        Toast.makeText(Audio351108.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(Audio351108.this, SetRingtoneService.class);
                        intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(Audio351108.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Audio351108.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            Toast.makeText(Audio351108.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local list to the track, hands the list to the service and sends a play intent
     * carrying the track index, binding first if needed. recyclerView must already exist, because
     * its adapter is used without a null check.
     */
    private void playTrackAt(int trackIndex) {
        // tell the playlist to switch to specified track
        Playlist plist = playlist;
        if (plist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter must return an item for the index; otherwise no play intent is sent,
        // although the local current index has already moved.
        AudioItem ai = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((ai != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio351108.this,
                    audioService.getClass());
            intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next refreshPlayerUi replace the title with
            // the service's now-playing text.
            trackTitleView = null;

            // bind to the service, if necessary
            if (!serviceBound) {
                // The play intent is also used to bind, and serviceBinding stops onStart from
                // binding a second time before the connection arrives.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                // Already bound: the UI is refreshed now, and later STATE_CHANGED broadcasts keep
                // it current.
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; setAsSound passes only these three.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The empty playlist built here is handed over through Audio351108_PlaylistManager.setCurrentPlaylist
     * before the service starts. The intent names the resource arrays for files, titles,
     * descriptions and track types, and asks for a save to Audio351108_playlist.json afterwards.
     * PlaylistManagerReceiver stops the refresh animation on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // refresh the playlist on a different worker thread
        Intent intent = new Intent("com.norbefen.djdangdut.Audio351108.PlaylistManager.action.EXPAND", null,
                Audio351108.this.getApplicationContext(), Audio351108_PlaylistManager.class);
        // The expander carries the same path, saved modes and class-name id as the static build in
        // onCreate, so both routes produce lists that identify as the same playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio351108/playlist_795908_547916_351108";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = Audio351108.this.getClass().getName();
        Audio351108_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio351108_track_files);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio351108_track_titles);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio351108_track_descriptions);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio351108_track_types);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio351108_playlist.json");
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio351108.this.startService(intent);

        // animate the refresh action button
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as both click and context menu
     * listener, and later calls swap in the new list. It then scrolls to the "listIndex" row saved
     * by savePlaybackState and, when the service is present, runs any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio351108));

        } else {
            PlaylistAdapter pa = (PlaylistAdapter) adapter;
            pa.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position lives in the activity's own preferences, not in the shared file
            // used for the modes, and defaults to row 0.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another list. A
                // service playing anything, or paused on this list, is left alone, but the index
                // is still cleared.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!same)) ) {
                    playTrackAt( autoPlayTrackIndex );
                }
                autoPlayTrackIndex = -1;

            } else if ( autoPlayFirst ) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!same)) ) {
                    playTrackAt(0);
                }
            }

            // autoPlayFirst is cleared only once both list and service exist, so the attempt waits
            // for whichever of the two arrives second.
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, read by getShuffleMode and
     * getRepeatMode.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved mode, with SEQUENTIAL when nothing has been saved. valueOf throws for a
     * stored name that matches no constant. The fallback to the list or service applies only when
     * no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode sm;
        SharedPreferences prefs = getAppPreferences();
        sm = (prefs != null) ? ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (sm == null) {
            sm = ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            }
        }
        return sm;
    }

    /**
     * Same as getShuffleMode but for REPEAT_MODE with OFF as the default; valueOf also throws here
     * on a name that matches no constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode rm;
        SharedPreferences prefs = getAppPreferences();
        rm = (prefs != null) ? RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (rm == null) {
            rm = RepeatMode.OFF;
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            }
        }
        return rm;
    }

    /**
     * Saves the first fully visible row, the playback state and the current track index.
     * NO_POSITION, for example with an empty list, is stored as 0, and nothing is written when the
     * layout manager is missing.
     */
    private void savePlaybackState() {
        // save list scrolling state
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * False when either the service or the playlist is missing. Otherwise it uses isSamePlaylist, the
     * same test that decides whether to share the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist())
                : false;
    }

    /**
     * Devices without a TelephonyManager are treated as having a radio, so the ringtone option is
     * only hidden when the phone type is known to be NONE.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasRadio = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasRadio = true;
        }
        return hasRadio;
    }

    /**
     * Expands the refresh item's action view to show activity. If the options menu is not built
     * yet, progressPending remembers the request and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // start the animation once the action is available
            progressPending = true;
        }
    }

    /**
     * Resets the seek bar to 0 and the time to 0:00, looking the bar up first because onStop
     * clears it.
     */
    private void resetProgress() {
        // reset progress
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * progressPending is cleared even without a menu item, so a later menu build does not start an
     * animation that has already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Looks seekBar up again on every call because onStop clears it. When the service plays this
     * list, the seek bar is enabled. Once the service is ready, the bar's maximum, the position
     * and both time texts are filled. Otherwise everything resets to 0:00 and the no-track title.
     * A value of -1 from getPosition or getDuration means unknown and shows as 0:00.
     */
    private void refreshPlayerUi() {
        // update UI
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // only assign new title if the player UI does not have it
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        String currentTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTitle);
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // resume updating the seek bar position
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every refresh. Only user drags seek, and only while
                // the service plays this list; the program's own setProgress calls have fromUser
                // false and do not loop back into seekTo.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                // The button state follows the service only within this branch, where the service
                // is known to play this list.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // No service, or the service is playing another list: the controls are disabled
                // and reset, and the rows are redrawn so none shows a playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list is published through the manager's static holder before the service starts, since
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        // write current playlist to file in background
        Intent intent = new Intent("com.norbefen.djdangdut.Audio351108.PlaylistManager.action.SAVE", null, this,
                Audio351108_PlaylistManager.class);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio351108_playlist.json");
        Audio351108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink timer toggles the current-time view until stopBlinking is called.
     */
    private void startBlinking() {
        // blink the current time while paused
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * After stopping, the time is set visible so it is not left hidden in the middle of a blink
     * cycle.
     */
    private void stopBlinking() {
        // stop blinking of the current time
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons come from the saved preferences rather than from a list object.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative indexes mean no track at that row, such as a heading, and are ignored.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        // -1 is returned if nothing or a heading is at that position
        if (trackIndex < 0)
            return;

        // switch to desired track
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as its item id, so onContextItemSelected gets the index from
     * getItemId, while the group id picks the action. The track info entry is added only when the
     * item exists, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        // create context menu; group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                contextMenu.setHeaderTitle(ai.title);

                // add option to view track info by scanning the stream or file
                contextMenu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio351108_activity_title);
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
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false; // not a detail activity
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
     * Request code 50 is the return from the write-settings screen. If access was granted and a
     * sound request is pending, the storage step runs next and may ask for a second permission.
     * Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the local list to the service each time and sends the play intent with
            // the list's current index, or 0 without a list, and player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playbackIntent = new Intent(audioService.getPlayAction(), null,
                        Audio351108.this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playbackIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", index);
                playbackIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                Audio351108.this.startService(playbackIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            // start the pause intent
            if (audioService != null) {
                Intent playbackIntent = new Intent(audioService.getPauseAction(), null,
                        Audio351108.this, audioService.getClass());
                Audio351108.this.startService(playbackIntent);
            }

        } else if (id == R.id.stop) {
            // start the stop intent
            if (audioService != null) {
                Intent playbackIntent = new Intent(audioService.getStopAction(), null,
                        Audio351108.this, audioService.getClass());
                Audio351108.this.startService(playbackIntent);
            }

        } else if (id == R.id.prev) {
            // When the service plays this list the step goes to the service. Otherwise only the
            // local selection moves and the rows redraw, with no playback started.
            if (isPlayingThisPlaylist()) {
                Intent playbackIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio351108.this, audioService.getClass());
                Audio351108.this.startService(playbackIntent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(Audio351108.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent playbackIntent = new Intent(audioService.getNextAction(), null,
                        Audio351108.this, audioService.getClass());
                Audio351108.this.startService(playbackIntent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(Audio351108.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // toggle between shuffle and no shuffle
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // rotate the repeat modes, i.e.
            // from none to current song to all songs, and then back to none
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Item id -1 marks entries not made by onCreateTrackContextMenu; all others carry a track
        // index.
        if (id == -1) {
            // menu was not created with track specific callbacks, so use default handling
            return super.onContextItemSelected(menuItem);
        }

        boolean logTrackSelection = false;

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Setting metadataScan and showing the progress dialog is all that is needed here,
            // because onPrepareDialog for that dialog starts the fetch.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        boolean isLive = ai.type.isLiveStream();
                        metadataScan = ai;
                        showDialog(SHOUTCAST_INFO_DIALOG);
                    }
                }
                break;

            // Ringtone, notification and alarm share one chain: write-settings access first on API
            // 23 and later, then storage permission, ending in setAsSound with request codes 1, 2
            // and 3.
            case 1:
                // set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                // share
                if (shareEnabled) {
                    String message = "";
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            // An item that gives no text from describeTrack is shared as
                            // "listening to" with the app name.
                            String trackInfo = describeTrack(ai);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        AppConfig.getAppName(this, accentColor));
                            }
                            message = trackInfo;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            Toast.makeText(Audio351108.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                    } else {
                        Toast.makeText(Audio351108.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play: the track is downloaded and the play intent goes out as a
            // PendingIntent once it completes. Separate IdGenerator request codes keep the launch
            // and load PendingIntents apart, since PendingIntents that differ only in extras would
            // otherwise match.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // the playback starts when the file download has completed
                        int requestCode = IdGenerator.next();
                        Playlist plist = playlist;
                        String title = ai.title;

                        Intent launchIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this,
                                AudioService.class);
                        launchIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", id);
                        launchIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            launchIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID",
                                    plist.id);
                        }
                        // The launch intent names the list by id and manager prefix and carries a
                        // PendingIntent that loads Audio351108_playlist.json, so the play request
                        // can refer to the saved list.
                        launchIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio351108_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            launchIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", title);
                        }

                        // create the load intent to do the load
                        Intent loadIntent = Audio351108_PlaylistManager.createLoadIntent(this,
                                "Audio351108_playlist.json");

                        // attach the load intent
                        launchIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent,
                                        0));

                        // create a pending intent to start playback after downloading is complete
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, launchIntent, 0);

                        // start the download
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay and the PendingIntent starts the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(ai.uri, false, true, pendingIntent);

                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null,
                                        Audio351108.this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                Audio351108.this.startService(downloadIntent);
                            }
                            logTrackSelection = true;

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // Returns without marking the selection when no PendingIntent could be
                            // made.
                            return true;
                        }
                    }
                }
                break;

            case 12:
                // download
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        if (ai.isDownloadable() && (!ai.type.isLiveStream())) {
                            // Returns true only when a download was requested; a non-downloadable
                            // or live item falls through to the final return.
                            if (cacheService != null) {
                                cacheService.downloadFile(ai.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null,
                                    Audio351108.this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                            Audio351108.this.startService(intent);
                            return true;
                        }
                    }
                }
                break;

            case 13:
                // cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // play track
                playTrackAt(id);
                logTrackSelection = true;
                break;

            case 16:
                // pause
                if ((audioService != null) && (playlist != null)) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (same) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent playbackIntent = new Intent(audioService.getPauseAction(), null,
                                Audio351108.this, audioService.getClass());
                        Audio351108.this.startService(playbackIntent);
                        return true;
                    }
                }
                break;

            case 17:
                // stop
                if ((audioService != null) && (playlist != null)) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (same) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent playbackIntent = new Intent(audioService.getStopAction(), null,
                                Audio351108.this, audioService.getClass());
                        Audio351108.this.startService(playbackIntent);
                        return true;
                    }
                }
                break;

            case 18:
                // reset playback position
                if ((audioService != null) && (playlist != null)) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (same) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUri(id);
                            cacheService.setItemProgress(uri, 0);
                        }
                        same = true;
                    } else if (cacheService != null) {
                        // reset the cached playback position
                        String uri = playlist.getUri(id);
                        same = true;
                        cacheService.setItemProgress(uri, 0);
                    }

                    if (same) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // delete cached file
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    // With a bound cache service the cache entry is deleted directly; otherwise a
                    // DELETE intent for the URI is sent.
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(ai.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "com.norbefen.djdangdut.AudioCache.action.DELETE", null,
                                Audio351108.this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", ai.uri);
                        Audio351108.this.startService(intent);
                        return true;
                    }
                }
                break;

            default:
                // use default handling
                return super.onContextItemSelected(menuItem);
        }

        if (logTrackSelection) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * The lookups below rely on the layout being set by the time super.onCreate returns. The list
     * then comes either from a background load, when expandable, or from a synchronous build from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio351108_activity_title);

        // set up the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // An inflated id of -1 (View.NO_ID) lets the inflated controls keep the ids from their
            // own layout.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                // hide the stub
                controlsStub.setVisibility(View.GONE);
            }
        }

        // attach music control button click listeners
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

        // handle previous and next button clicks
        ImageButton indicator = (ImageButton) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // handle shuffle indicator click
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // handle repeat indicator click
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist, since several methods call getAdapter on it without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            // When unset (-1) accentColor takes the value of AppConfig.getAppNameResId, and later
            // becomes the argument to getAppName for share text.
            accentColor = AppConfig.getAppNameResId(this);
        }

        // restore state if we are being restored, e.g. following a configuration change
        boolean restorePlaylist = false;
        // Restores the dialog texts, the scan item, the title and the menu flags. restorePlaylist
        // records whether a scan was in progress and is used only to pick the cache age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            metadataScan = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            restorePlaylist = metadataScan != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, not after recreation, so rotating the
        // screen does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already busy, an expandable list is loaded from
        // Audio351108_playlist.json in the background and arrives through PlaylistManagerReceiver,
        // where a missing file leads to expansion; any other list is built right here.
        if (!Audio351108_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio351108_track_types,
                    R.array.Audio351108_track_files);
            if (playlistExpandable) {
                // load the playlist on a different worker thread
                needRefreshAction = true;

                // The maximum age is 86,400,000 ms, i.e. 24 hours. 0 is passed instead when a
                // dialog or scan is being restored.
                long cacheMaxAge = ((!showingTrackInfo) && (!restorePlaylist)) ?
                        86400000L : 0L;
                Intent loadIntent = new Intent("com.norbefen.djdangdut.Audio351108.PlaylistManager.action.LOAD",
                        null, this, Audio351108_PlaylistManager.class);
                loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME",
                        "Audio351108_playlist.json");
                loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        cacheMaxAge);
                startService(loadIntent);

            } else {
                // create the playlist from static resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio351108/playlist_795908_547916_351108";
                expander = expander.fromResources(this, R.array.Audio351108_track_files,
                        R.array.Audio351108_track_titles, R.array.Audio351108_track_descriptions,
                        R.array.Audio351108_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = Audio351108.this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }

        } else {
            // resume playback configuration by loading a saved playlist
            if (savedInstanceState == null) {
                // see if the playlist is automatically expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio351108_track_types,
                        R.array.Audio351108_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio351108_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // set volume control stream type to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        View banner = findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // record the rotation, if available
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The display rotation at creation is recorded in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set default theme color
        applyThemeColors(-1);
    }

    /**
     * Called once per dialog id until removeDialog. The track info view is kept in trackInfoView
     * so onPrepareDialog can fill it, and both OK and cancel clear showingTrackInfo so the dialog
     * is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                // create the dialog
                dialog = builder.create();
                break;

            case SHOUTCAST_INFO_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling while a task runs cancels it, clears the scan and discards the
                // dialog, so the next scan gets a fresh dialog.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // user cancelled the task
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            metadataScan = null;
                            removeDialog(SHOUTCAST_INFO_DIALOG);
                        }
                    }
                });
                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * The share item is forced into the toolbar when shown. The refresh item is kept only while
     * needRefreshAction is set, and an animation requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // set up the general options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            if (progressPending) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View topLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task keeps its result from reaching this destroyed activity.
        if (metadataTask != null) {
            // stop the task
            metadataTask.cancel(true);
            metadataTask = null;
        }
        metadataScan = null;

        // clear any pointers to the audio service
        audioService = null;
        // The blink runnable touches currentTimeView, so the timer stops before the activity goes.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled, including the shuffle items, return whatever the base class
        // returns.
        boolean handled = false;

        // menu item handlers
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // navigate to the current track
            Toast.makeText(Audio351108.this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;

        } else if (id == R.id.shuffle_mode_on) {
            // turn shuffle mode on
            setShuffleMode(ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.shuffle_mode_off) {
            // turn shuffle mode off
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.repeat_mode_off) {
            // turn repeating off (for current and all)
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            // repeat the current track
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            // repeat all tracks
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, unless it is the no_track string,
            // with the URI of a shareable item added. Otherwise the local current item is
            // described. If both are empty, e.g. no service track and current index -1, the app
            // name is used.
            String message = "";
            if ( ( audioService != null ) && audioService.hasTrack() ) {
                String trackInfo = audioService.getNowPlayingText();
                if ( ( trackInfo != null ) && ( trackInfo.length() > 0 ) &&
                        !trackInfo.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackInfo);
                }

                AudioItem ai = audioService.getCurrentItem();
                if ( ( ai != null ) && ai.isShareable() ) {
                    // this is a Shoutcast or other Internet stream
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += ai.uri;
                }
            } else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) ) {
                AudioItem ai = playlist.getCurrentItem();
                String trackInfo = describeTrack(ai);
                message = trackInfo;
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        AppConfig.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;

        } else if (id == R.id.refresh) {
            // save the playback state
            savePlaybackState();

            // refresh the playlist on a different worker thread
            expandPlaylist();

            // Scroll position and playback state were saved before expansion replaces the list;
            // refreshPlaylistAdapter scrolls back to the saved row when PLAYLIST_EXPANDED arrives.
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.stop) {
            // stop playback
            if (audioService != null) {
                Intent playbackIntent = new Intent(audioService.getStopAction(), null,
                        Audio351108.this, audioService.getClass());
                Audio351108.this.startService(playbackIntent);
            }
            handled = true;
        }

        if (!handled) {
            // not handled above, so delegate to default handling
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current track are saved on every pause.
        savePlaybackState();

        retainingInstance = false;

    }

    /**
     * Runs before each display of a managed dialog. For the info dialog, each of the artist,
     * album, year, metadata and description sections shows its heading, divider and text only when
     * its text is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog d) {
        super.onPrepareDialog(dialogId, d);

        AssetFileDescriptor afd = null;
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title string.
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View itemView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);;
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    itemView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);;
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    itemView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);;
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);;
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    itemView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);;
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // scroll to the last position of the text scroller
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the metadata scan for metadataScan. A live stream gets a network fetch unless
            // it is the last stream with no metadata. Asset files are read through AssetInfoTask
            // and other files through StreamInfoTask, and each path ends in showTrackInfo, where
            // applyTrackInfo fills the dialog from the item's title and description.
            case SHOUTCAST_INFO_DIALOG:
                final AudioItem scanItem = metadataScan;
                if (scanItem != null) {
                    if (scanItem.type.isLiveStream()) {
                        // this stream is live, so check if it has changed from the last one that
                        // returned no metadata
                        boolean updated = isNewBadHtml(scanItem.uri);
                        if (updated) {
                            metadataScan = scanItem;
                            // fetch new metadata for new item
                            MetadataFetchTask.Listener listener =
                                    new MetadataFetchTask.Listener() {
                                @Override
                                public void onError(String url, int code) {
                                    // onResult follows with the empty instance, which keeps the stream.
                                }

                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    // A null or empty result remembers the stream, so asking again
                                    // for the same stream skips the network and shows plain item
                                    // info.
                                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                                        // remember the stream so it is not scanned again
                                        lastBadHtml = scanItem.uri;
                                    }
                                    showTrackInfo(scanItem, info);
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{scanItem.uri});

                        } else {
                            // same stream as the last one without metadata, so just show the dialog
                            showTrackInfo(scanItem, ShoutcastInfo.empty());
                        }

                    } else {
                        metadataScan = scanItem;

                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(scanItem, ShoutcastInfo.empty());
                            }
                        };

                        // Assets are opened through the AssetManager. A playlist folder is put in
                        // front of the name, so folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (scanItem.isAsset()) {
                            // read the track information from the asset file
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;

                            try {
                                String uri = scanItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // asset is in another folder --add it to the asset path
                                    uri = folder + "/" + uri;
                                }
                                afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                // If the asset cannot be opened the task is dropped, and the info
                                // dialog is still shown, without file metadata, from a posted
                                // runnable.
                                e.printStackTrace();

                                metadataTask = null;
                                metadataScan = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(scanItem, ShoutcastInfo.empty());
                                        }

                                    });
                                }
                                return;
                            }

                        } else {
                            // read the track information from the stream
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{scanItem.uri});
                        }
                    }

                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(SHOUTCAST_INFO_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu item that matches the saved mode. Any shuffle mode other than SEQUENTIAL
     * checks "on", and any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode sm = getShuffleMode();
                MenuItem shuffleSubItem = subMenu
                        .findItem((sm == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }

            }
        }

        // check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatId;
                RepeatMode mode = getRepeatMode();
                repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatSubItem = subMenu.findItem(repeatId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * The track comes from pendingTrackIndex, not from the callback. The pending request is
     * cleared after every result, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // request codes 1 to 3 are ringtone, notification and alarm
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    protected void onRestart() {
        super.onRestart();

        // Ads resume on restart only for an expandable playlist.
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
        // The flag is set while the activity hands over its retained object and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scan item is saved only while a scan runs, so after restore a null value means there
        // is nothing to resume.
        if (metadataScan != null) {
            outState.putParcelable(GETTING_TRACK_INFO, metadataScan);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last value is kept but not written to the bundle.
        if (showingTrackInfo && (trackInfoView != null)) {
            // keep the current scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = (int) view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // keep a copy of the track info
        outState.putString(TRACK_TITLE, trackInfoTitle);
        outState.putString(TRACK_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_ARTIST, trackInfoArtist);
        outState.putString(TRACK_YEAR, trackInfoYear);
        outState.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to the player service unless already bound or binding, registers the three receivers
     * if they are absent, and refreshes the UI with whatever is known. Until the connection
     * arrives the controls show the disabled, no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            // service is not bound, so bind to it
            serviceBinding = true;
            // The START action with BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, Audio351108.this,
                    AudioService.class);

            intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register receivers for service notifications
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered only when its field is null, and onStop unregisters and
            // clears it, so one start and stop cycle registers each receiver once.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // create the playlist receiver for playlist manager events
            IntentFilter filter = new
                    IntentFilter("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update the player UI configuration
        refreshPlayerUi();
    }

    /**
     * Saves a dynamic list unless the manager is expanding it, cancels the cache sync task,
     * unbinds from the player and unregisters all receivers. Unbinding does not stop a service
     * that was also started with startService, so playback can go on.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // if the playlist is expandable, then it is dynamic
        if (playlistExpandable && !Audio351108_PlaylistManager.isExpanding(this)) {
            // save the playlist only if the playlist manager is not expanding it right now
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // don't stop the service, but disconnect from it
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; refreshPlayerUi looks the seek bar up again, and a null title
        // view lets the next refresh rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A vibrant color of -1 leaves the control background as it is. The text color is passed on,
     * where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                // change the play control background
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity layout used by every findViewById call in this class.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts registered in onStart; neither
     * branch changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A ringtone has been set successfully
            } else if ("com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action)) {
                // The ringtone could not be set

            } else {
                // unknown broadcast notification -ignore it
            }
        }

    }

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the local one, keeps
     * the saved modes, goes to the service and refreshes the list. A missing saved list starts an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;

            if ("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean same = true;
                // The test uses the old local list, before it is replaced. same is true when the
                // service exists and either has no list or plays the same media, and in that case
                // the service gets the new list below.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    same = false;
                }

                // keep the saved shuffle and repeat states for the loaded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through its static holder, not through the intent.
                Playlist plist = Audio351108_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    // update the local playlist
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // update shuffle state indicator
                    updateShuffleIcon(getShuffleMode());

                    // update repeat mode state indicator
                    updateRepeatIcon(getRepeatMode());

                    // save the playlist
                    savePlaylist();

                    if ( same ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the hand-over the controls are refreshed, and the time blinks again if
                    // the service is paused on this list.
                    refreshPlayerUi();

                    // restart the "blink" timer if we are paused
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }

            } else if ("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no stored playlist, so expand it
                expandPlaylist();

            } else if ("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, but with no save here, since the EXPAND
                // request already asked the manager to save. The animation stops even when no list
                // came back.
                boolean same = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    same = false;
                }

                // keep the saved shuffle and repeat states for the expanded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist plist = Audio351108_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    // update the local playlist
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // update shuffle state indicator
                    updateShuffleIcon(getShuffleMode());

                    // update repeat mode state indicator
                    updateRepeatIcon(getRepeatMode());

                    if ( same ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.norbefen.djdangdut.Audio351108.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the play list error
                statusString = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
                // An error broadcast without a status is ignored. The status must be a
                // PlaylistStatus name, since valueOf throws on any other.
                if (statusString == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * Empty receiver; any broadcast it gets is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Brings cache records in line with the files on disk and with the service's playback state,
     * on a background thread that reads the activity's fields. activity must be set before
     * execute. A true result redraws the list rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio351108 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            // Without both a list and a cache service nothing is checked and the result is false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean serviceCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is the comparison
                    // target, so no track here is treated as current.
                    AudioItem current = serviceCurrent ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int index = 0; (index < size) && (!isCancelled()); index++) {
                        AudioItem ai = activity.playlist.getItem(index);
                        if (ai == null) {
                            continue;
                        }

                        String uri = ai.uri;
                        boolean isCurrentItem = ai.isSameTrack(current);
                        // Only items the cache service reports as downloaded have their records
                        // checked.
                        if (activity.cacheService.isDownloaded(uri)) {
                            // check that the cache state matches the cached file
                            CacheItem ci = activity.cacheService.getCacheItem(uri);
                            // cached is cleared when caching is off or the file is gone. A
                            // DOWNLOADED record becomes cached if its file exists, and NONE
                            // otherwise.
                            if (ci.cached) {
                                boolean fileReady = cacheEnabled && activity.isCacheFileReady(ci.fileName);

                                if (!fileReady) {
                                    // cached file is missing, so reset the 'keep offline' property
                                    activity.cacheService.setItemFlag(uri, false);
                                    modified = true;
                                }

                            } else if (ci.state == CacheState.DOWNLOADED) {
                                boolean fileReady = cacheEnabled && activity.isCacheFileReady(ci.fileName);

                                if (fileReady) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheState state = ci.state;
                            // With auto download on, a QUEUED record for a downloadable, non-live
                            // item has its download started again.
                            if (autoDownload && (state == CacheState.QUEUED)) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    // restart download
                                    activity.cacheService.downloadFile(ai.uri);
                                }

                            } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                // A PLAYING or STREAMING record on a track the service is not
                                // playing, e.g. left over from an earlier session, becomes
                                // STOPPED.
                                if (!serviceCurrent || (!isCurrentItem)) {
                                    // not the item being played by the service
                                    activity.cacheService.setItemState(uri, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // fix the state of the playing or paused item
                        if (serviceCurrent && isCurrentItem) {
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; a stopped service leaves its record
                            // as it was.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheState.STREAMING);
                                    modified = true;
                                } else {
                                    activity.cacheService.setItemState(uri, CacheState.PLAYING);
                                    modified = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }

                } else {
                    // no audio service, so only check the cached files
                    int size = activity.playlist.size();
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    for (int index = 0; (index < size) && (!isCancelled()); index++) {
                        AudioItem ai = activity.playlist.getItem(index);
                        if (ai == null) {
                            continue;
                        }
                        String uri = ai.uri;
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem ci = activity.cacheService.getCacheItem(uri);
                            if (ci.cached) {
                                boolean fileReady = cacheEnabled && activity.isCacheFileReady(ci.fileName);

                                if (!fileReady) {
                                    // the cache file is not available, so clear the 'keep offline' flag
                                    activity.cacheService.setItemFlag(uri, false);
                                    modified = true;
                                }

                            } else if (ci.state == CacheState.DOWNLOADED) {
                                boolean fileReady = cacheEnabled && activity.isCacheFileReady(ci.fileName);

                                if (fileReady) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    // change the state of the item to not downloaded
                                    activity.cacheService.setItemState(uri, CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // The raw AsyncTask returns Object, so the flag is boxed and unboxed again in
            // onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled()) {
                // Rows are redrawn only when a record changed and the list view still exists.
                if (modified && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Follows the service's state, position, title and error broadcasts. Every broadcast is
     * ignored while the service is playing some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio351108.this.isPlayingThisPlaylist()) {
                // the service is not playing this playlist --ignore
                return;
            }

            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                int playerType = intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, since valueOf is
                // applied to it directly.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the service's title and the pause button and resets the
                        // progress to 0:00 before playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // reset progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // On stop the progress resets, and a real track title is cleared, while
                        // the no_track text is left in place.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // clear the track title if the track was previously assigned
                        if ( ( statusText != null ) &&
                                ( !statusText.equals(getString(R.string.no_track)) ) ) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // updater.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);

                        // restart the "blink" timer
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // update UI to show the correct list item state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time text without seeking, because
                // setProgress from code does not count as a user change.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. A stopped service that reports a title
                // while a real title is shown clears it, e.g. "Song" while stopped gives "".
                if ( ( title == null ) || (title.length() == 0) ) {
                    title = getString(R.string.no_track);

                } else if ( ( audioService != null ) &&
                        ( audioService.getState() == PlaybackState.Stopped ) &&
                        ( statusText != null ) &&
                        ( !statusText.equals(getString(R.string.no_track)) ) ) {
                    // playback is stopped, so clear the now playing status
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {
                // get the error message
                String errorMessage = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                // A service error message replaces the title until the next title change.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

}
