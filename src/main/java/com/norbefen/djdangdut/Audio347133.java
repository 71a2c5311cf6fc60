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

import com.norbefen.djdangdut.Playlist.AdvanceMode;
import com.norbefen.djdangdut.Playlist.RepeatMode;
import com.norbefen.djdangdut.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * This activity contains the player controls and a list of the files in the playlist.
 * <p>The AudioService is bound to this activity via the playerConnection.</p>
 */
public class Audio347133 extends AndromoActivity
                                      implements View.OnClickListener,
                                                          PlaylistAdapter.TrackClickListener,
                                                          PlaylistAdapter.ContextMenuListener
{
    /**
     * Id of the track info AlertDialog, which onCreateDialog builds and onPrepareDialog fills from
     * the trackInfo fields; showTrackInfo and the tag listener open it once data is ready.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate wait dialog; its onPrepareDialog branch is the step that actually
     * starts the background load for pendingTrackItem, so showing this dialog is how a track info
     * request begins.
     */
    private static final int DIALOG_WAIT_GETTING_TRACK_INFO = 3;

    /** Track item whose info is being loaded. */
    AudioItem pendingTrackItem;
    /** Background task getting the track info for the track item context menu. */
    TrackInfoTask trackInfoTask;
    /** Last stream URL whose HTML could not be used; saved across configuration changes. */
    volatile String lastBadHtml;
    /** Track info dialog: Title for URL. */
    String trackInfoTitle;
    /** Track info dialog: Album. */
    String trackInfoAlbum;
    /** Track info dialog: Artist. */
    String trackInfoArtist;
    /** Track info dialog: Year. */
    String trackInfoYear;
    /** Track info dialog: Shoutcast data. */
    String trackInfoShoutcast;
    /** Track info dialog: Long description for URL. */
    String trackInfoDescription;
    /** Track info dialog: scroll position of description field, used to "restore" dialog scroll. */
    int trackInfoScrollY;
    /** True if the track info dialog is showing, to be restored on an orientation change. */
    boolean showingTrackInfo;
    /** Receives status notifications from the AudioService while the activity is in the foreground. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Receives status notifications from the ringtone service while the activity is in the foreground. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Receives status notifications from the playlist manager while the activity is in the foreground. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi playlistLoader;

    /** The playlist being displayed and controlled; also stored in AudioService. */
    private Playlist playlist;
    /** True to play the first track once the playlist and the service are both ready. */
    private boolean autoPlayPending;
    /**
     * True if the playlist can be expanded. Call
     * {@link Playlist#isExpandable(android.content.Context, int, int)} to set this initially.
     */
    private boolean playlistExpandable;
    /** True while the activity is being retained across a configuration change. */
    private boolean retainingInstance;
    /**
     * Assigned in onCreate and then dereferenced without null checks by playTrackAt,
     * refreshControls and the receivers, so it must exist in the audio_main layout.
     */
    protected RecyclerView playlistView;
    /**
     * Vertical layout manager; savePlaylistState reads its first fully visible row and
     * refreshPlaylistView scrolls back to that saved row.
     */
    protected LinearLayoutManager layoutManager;
    /** Used to animate the refresh icon. */
    private MenuItem refreshMenuItem;
    /**
     * Set this true so that onCreateOptionsMenu will start the progress indicator when the
     * refresh menu item becomes available.
     */
    private boolean refreshSpinning;
    /**
     * True when the playlist is expandable, which makes onCreateOptionsMenu keep the refresh item;
     * saved and restored under the NeedRefreshAction key.
     */
    private boolean needRefreshAction;

    /** Shows the title of the current track. */
    private TextView trackTitleView;
    /** Text last shown as the track title. */
    private String statusText;

    /**
     * Builds the share text. Title "Song", album "Hits" and year "1999" give "Song (Hits, 1999)";
     * a shareable item then gets a space and its URI. With no title the URI alone is used, and a
     * non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty when the item has neither a title nor a URI, and an empty result makes the
        // method return an empty string instead of a listening_to text, which callers replace with
        // the app name.
        String title = "";

        // Details and the URI suffix are added only for titled items; an untitled item drops to
        // the branch that uses its URI alone.
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            // A detail counts as present only when it is non-null and non-empty, so blank tags
            // never leave stray commas or empty parentheses.
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            // Add any available details in parentheses
            if (haveAlbum || haveArtist || haveYear) {
                // Worked cases: album only gives "Song (Hits)", artist and year give "Song (Band,
                // 1999)", year alone gives "Song (1999)".
                title += " (";

                // The album leads when present, followed by artist then year; without an album the
                // artist leads; the final else is reached only when the year is the one present
                // detail.
                if (haveAlbum) {
                    title += album;
                    if (haveArtist)
                        title += ", " + artist;
                    if (haveYear)
                        title += ", " + year;
                } else if (haveArtist) {
                    title += artist;
                    if (haveYear)
                        title += ", " + year;
                } else
                    title += year;

                title += ")";
            }

            if (item.isShareable())
                title += (title.length() > 0 ? " " : "") + item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0)
            title = item.uri;

        // A null item, or one with no title and no URI, returns the empty string rather than a
        // formatted listening_to message.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Passed to AppConfig.getAppName for the fallback share text when a track yields no
     * description; nothing in this class reassigns it.
     */
    int defaultSourceId = -1;
    /**
     * Progress and max are in milliseconds, matching AudioService.getPosition and getDuration;
     * refreshControls looks it up again on each call and onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime and cached; also the view that the blink timer hides and
     * shows while paused.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setTotalTime and cached for later updates.
     */
    private TextView totalTimeView;
    /**
     * Last toolbar swatch color from onToolbarSwatchReady, painted as the background of the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate before onStart registers the receivers through it; onStop unregisters
     * them through the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    /** Ringtone request waiting for a permission. */
    private int pendingRequestCode = -1;
    /**
     * Track index of the pending ringtone request; together with pendingRequestCode, -1 means
     * nothing is waiting, and onActivityResult resumes the request only when both are set.
     */
    private int pendingTrackNumber = -1;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and reused by onPrepareDialog
     * to fill fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /** Playback service. */
    private AudioService audioService;

    /** Indicates what type of player we want. */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /** Play and pause buttons; only one of them is visible at a time. */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Default colors used until applyThemeColors replaces them from the toolbar theme or the
     * swatch text color.
     */
    private int primaryColor = 0xDFFFFFFF; // color of the controls
    private int accentColor = 0xDFFFFFFF; // color of the shuffle and repeat indicators
    /**
     * True when we're bound to the player service.
     */
    private boolean serviceBound = false;
    /**
     * True if binding to the player, so that we don't bind again while a binding is pending.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate each context menu entry both when onCreateTrackContextMenu builds the menu
     * and when onContextItemSelected handles a choice; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu shows the share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * Set by cacheConnection; each user of it checks for null and, for downloads and deletes,
     * falls back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    /** True when bound to the cache service. */
    private boolean cacheBound;
    /** True if the elapsed time is to be shown on the next blink. */
    private boolean titleBlinkOn = false;
    /** Updates the cache status of the playlist files. */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick flips titleBlinkOn after applying it, so the elapsed time alternates visible and
     * invisible; started when playback is paused and ended by stopTitleBlink, which leaves the
     * text visible.
     */
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the elapsed time
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; task callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /** If not -1, play this track once the playlist and the service are both ready. */
    private int autoPlayTrack = -1;
    /**
     * onServiceConnected reconciles the activity's and the service's playlists and fires any
     * pending auto play; disconnection clears only serviceBound, so audioService keeps its last
     * reference until onDestroy.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the bound service to return a ServiceBinder; the service instance
            // is read from its serviceReference so its methods can be called directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // refreshControls runs right after this, so the controls reflect the newly bound
            // service before the playlists are reconciled.
            serviceBound = true;

            // Update controls to reflect service state
            refreshControls();

            // Blink the elapsed time while paused
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Resumes the elapsed-time blink when binding to a service already paused on this
                // playlist, so a returning user sees the paused state.
                if (titleBlinkTask != null)
                    titleBlinkTask.start();
            }

            // If the service holds a non-empty playlist that isSamePlaylist matches, the activity
            // adopts the service's copy so both act on one object; an empty service playlist is
            // replaced with ours; a different non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist svc = audioService.getPlaylist();
                if (svc != null && svc.size() != 0) {
                    // Use the service's copy of the same playlist
                    if (playlist.isSamePlaylist(svc)) {
                        playlist = svc;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter must be pointed at the adopted copy too, otherwise the list
                        // would render the stale local object.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svc);
                    }
                } else {
                    // startIndex 0 and autoStart false accompany this hand-off, the same pair used
                    // in playTrackAt and the track pause and stop handlers.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // The launch intent's AutoPlayTrack extra takes priority over autoPlayPending,
                // which plays track 0; both are cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Set repeat and shuffle button states
            updateShuffleIndicator(getShuffleMode());
            // Indicators are driven by getShuffleMode and getRepeatMode, which read the stored
            // preferences first, so the saved choice wins over the service's playlist.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it calls switchToFile and then requestLoad with
     * this screen's cache file name, and disconnect clears cacheBound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio347133_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Self-rescheduling tick that moves the seek bar and elapsed text, then posts itself again
     * after 1000 ms only while the service is playing, so the loop ends by itself on pause or
     * stop; it also stops when audioService or seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int ms = audioService.getPosition();
            // getPosition gives -1 when no position is known; SeekBar clamps the -1 progress to
            // its minimum and the text shows 0:00.
            if (ms != -1) {
                seekBar.setProgress(ms);
                setCurrentTime(TimeFormatter.format(ms));
            } else {
                seekBar.setProgress(ms);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Posted on the seek bar so it runs on the UI thread; refreshControls posts the
                // first tick, and each tick schedules at most one follow-up.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /** Request to set ringtone--check permissions. */
    private void setRingtoneWithPermission(int requestCode, int trackNumber) {
        // Stored first so the rationale dialog, onActivityResult and onRequestPermissionsResult
        // can finish the request later with the same code and track.
        pendingRequestCode = requestCode;
        pendingTrackNumber = trackNumber;

        // See if we have permission to write to external storage.
        int policy = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (policy == PackageManager.PERMISSION_GRANTED) {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context menu
            // group ids; any other code sets nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Zero out state
            pendingRequestCode = -1;
            pendingTrackNumber = -1;
        } else {

            // Show an explanation to the user - happens if the user denied it previously
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, so onRequestPermissionsResult knows which
                                        // sound type to set when the answer arrives.
                                        ActivityCompat.requestPermissions(Audio347133.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // The Cancel button, or any button other than OK, abandons the
                                    // request.
                                    default:
                                        // Zero out state
                                        pendingRequestCode = -1;
                                        pendingTrackNumber = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Zero out state
                                pendingRequestCode = -1;
                                pendingTrackNumber = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    // We got the track info - show dialog.
    private void showTrackInfo(final AudioItem playingTrackItem, final ShoutcastInfo result) {
        // Cleared before posting, so cancelling the wait dialog afterwards finds no task and
        // leaves the info dialog to appear.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The dialog work is posted to the handler so it runs on the handler's thread whatever
        // thread the result arrives on.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide the wait dialog that was shown while getting track info
                    removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);

                    String title = "";
                    String album = "";
                    String artist = "";
                    String year = "";
                    String shoutcast = "";

                    // No result, or the shared empty info object (compared by identity), means no
                    // stream metadata: the dialog shows only the item title and no status block.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        title = playingTrackItem.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio".
                        if (result.getSongTitle().length() > 0)
                            title = playingTrackItem.title + newLine + newLine + result.getSongTitle();
                        else
                            title = playingTrackItem.title; // Stream without title

                        // A non-zero status reads as online; the lines follow as status, current
                        // and unique listeners, peak, max, then bitrate, separated by the platform
                        // line separator with none after the last.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine;

                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += newLine;

                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += newLine;

                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += newLine;

                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Save track info for saving/restoring state
                    trackInfoTitle = title;
                    // Album, artist and year stay empty for streams, which hides those rows in
                    // onPrepareDialog.
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = playingTrackItem.description;
                    // Fresh data starts scrolled to the top; only a dialog restored from saved
                    // state uses a stored offset.
                    trackInfoScrollY = 0;

                    // Show the new data
                    showingTrackInfo = true;
                    // showingTrackInfo has to be true before this call, because onPrepareDialog
                    // returns without filling anything while it is false.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(playingTrackItem.uri);
                }
            });
        }
    }

    /** Updates the shuffle indicator to reflect the correct state. */
    private void updateShuffleIndicator(ShuffleMode mode) {
        // Looked up on each call, so the method is harmless before the controls are inflated.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL draws the dimmed accent color and SHUFFLE the full primary color, so the
            // button looks lit only when shuffling; the SHUFFLE case keeps whichever drawable is
            // already set.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                // Any other value is drawn like SEQUENTIAL and returns early because its filter is
                // already applied.
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return; // we've already set the filter
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Sets the shuffle mode. */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // The local playlist takes the mode and is reshuffled when shuffle is switched on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist gets the same mode; it is reshuffled only when hasSameOrder
        // reports an order different from the local playlist, or when there is no local playlist.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean update = playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true;
                if (update)
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the shuffle mode
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the toast appears.
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /** Updates the repeat indicator to reflect the correct state. */
    private void updateRepeatIndicator(RepeatMode mode) {
        // An ImageView lookup here, though the same id is cast to ImageButton in
        // updateShuffleIndicator and onCreate; an ImageButton is an ImageView, so both casts hold.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in primary
            // color, ALL_TRACKS the plain repeat icon in primary color.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return; // we've already set the filter
            }

            // The filter set here, after the switch, is the one the icon keeps for OFF, ONE_TRACK
            // and ALL_TRACKS.
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Sets the repeat mode. */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // Unlike shuffle, repeat goes to the service through its setter, while the local playlist
        // field is set directly.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save the repeat mode
        SharedPreferences preferences = getAppPreferences();
        // Stored as the enum name under REPEAT_MODE and read back by getRepeatMode with valueOf.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /** Show a simple confirm dialog. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // back-press or outside-touch cancellation goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Shows the pause button while the playlist is playing, otherwise the play button. */
    private void updatePlayPauseButtons(final boolean play) {
        // The pause button shows only when play is requested and this activity's playlist is the
        // one in the service; if another playlist is playing, the play button stays visible.
        boolean same = false;
        if (play) {
            if (isPlayingPlaylist())
                same = true;
        }

        // Both buttons are looked up lazily and cached in their fields.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(same ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(same ? View.VISIBLE : View.GONE);
    }

    /** Returns whether the page is not the last known bad HTML page. */
    private boolean isNewHtml(String pageUrl) {
        // Example: with lastBadHtml null any non-null URL counts as new; once onError stores a
        // value equal to this URL, the call returns false and onPrepareDialog skips the fetch. A
        // null URL never counts as new.
        return (pageUrl != null && !pageUrl.equals(lastBadHtml));
    }

    /** Returns a human-readable string for the RingtoneManager's type constants. */
    private String getRingtoneTypeLabel(int type) {
        // Used in the failure toasts of setRingtone, which only passes the three RingtoneManager
        // types mapped from the request codes.
        int string;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                string = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                string = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                string = R.string.alarm_sound;
                break;

            default:
                // Any other type throws, so new callers must pass one of the three RingtoneManager
                // constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(string);
    }

    /** Request to set ringtone--ask for the WRITE_SETTINGS permission. */
    private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
        // Stored so onActivityResult can resume the ringtone request when the user returns from
        // the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackNumber = trackNumber;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Take the user to the settings page, handled in onActivityResult()
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app's
                                // package rather than the general list.
                                intent.setData(Uri.parse("package:" + "com.norbefen.djdangdut"));
                                // Request code 50 is the one onActivityResult checks to continue
                                // the pending ringtone request.
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // Zero out state
                                pendingRequestCode = -1;
                                pendingTrackNumber = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Zero out state
                        pendingRequestCode = -1;
                        pendingTrackNumber = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass an optional message directly.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio347133.this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the colors of the player controls.
     *
     * @param color Color of the controls, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // -1 takes the toolbar theme's text color; if the theme attribute does not resolve,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeId));
                primaryColor = color;
            }
        } else
            primaryColor = color;

        // The shuffle and repeat indicators use a variant of the controls color
        accentColor = primaryColor;
        // accentColor stays equal to primaryColor unless the toolbar theme resolves, in which case
        // it becomes a dimmed variant of it.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, themeId), primaryColor);
        }

        // Set the controls' colors
        ImageView v = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, the title and both time texts use primaryColor; the shuffle and
        // repeat indicators get accentColor here until the indicator updaters recolor them by
        // mode.
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set shuffle and repeat indicator colors
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    /**
     * You must hold WRITE_EXTERNAL_STORAGE permissions to call this method.
     * <p>This activity receives the SetRingtoneService.RINGTONE_SET broadcast when successful.
     */
    private void setRingtone(int position, int type) {
        // External storage must be mounted before anything else is checked, since the ringtone is
        // written there.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    Audio347133.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist != null) {
            // An index outside the playlist yields null and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                // Live streams have no finite file to install as a sound, so they are refused with
                // a toast naming the sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            Audio347133.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // A ringtone can only be set on a device with a phone radio
                if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                    // Notification and alarm types skip the radio check. The item, playlist folder
                    // and type go as extras, and SetRingtoneService reports back through the
                    // RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(Audio347133.this, SetRingtoneService.class);
                    intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds and caches the total time view on first use.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void playTrackAt(int trackNumber) {
        // The index moves before the adapter lookup, so the list marks the chosen track even when
        // the service is not bound yet.
        if (playlist != null)
            playlist.setCurrentIndex(trackNumber);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
        // Without an item at that position, or without a service, the call ends after moving the
        // index.
        if (item == null || audioService == null)
            return;

        // Save the playlist in the service. Tell the service what track to play.
        audioService.setPlaylist(playlist);
        // The service gets this playlist and the explicit TRACK_INDEX below, rather than starting
        // from startIndex on its own.
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        // Uses the service's own play action and class; startService delivers the command even
        // while the activity is bound.
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackNumber);
        startService(serviceIntent);

        // Force recomputation of the track title
        trackTitleView = null;

        // Update the controls soon
        if (!serviceBound) {
            // Not bound yet: bind with the same intent and let onServiceConnected refresh the
            // controls. Clearing trackTitleView above makes refreshControls reload the title from
            // getNowPlayingText.
            serviceBinding = true;
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        } else
            refreshControls();
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean cachedFileExists(String localPath) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // getCachePath maps that name to.
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getCachePath(localPath)).exists();
    }

    /** Carries the current track and state of the service's playlist over to the given playlist. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist svc = audioService.getPlaylist();
            if (svc != null) {
                // prepareForMerge is called before isEqualTo and isSamePlaylist so that both
                // comparisons work on the same prepared state.
                Playlist.prepareForMerge();
                // When the service's playlist differs from the current one but matches the new
                // one, the current track index is carried across to the new playlist.
                if (!svc.isEqualTo(playlist)) {
                    if (!svc.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only if the item there is the same track as
                    // the service's current item; otherwise the current item is looked up in the
                    // new playlist, first as an item, then by URI.
                    int index = svc.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(svc.getItem(index), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            index = newPlaylist.indexOf(svcItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(svcItem.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service has a playlist, even when the
                // index was not carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Unless the early return above was taken, the service ends up holding the new
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio347133_activity_title);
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

    /** Return true if we can reach the parent from this activity. */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Continues a ringtone request after the user returns from the write settings screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the write-settings screen resumes the ringtone flow with the stored
            // code and track only when permission was granted; otherwise the pending request is
            // dropped. The resumed call then checks storage permission.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackNumber != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackNumber);
            } else {
                pendingRequestCode = -1;
                pendingTrackNumber = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when a button is clicked. */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent serviceIntent;

        switch (view.getId()) {
            case R.id.play:
                // Play needs a connected service; without one the click does nothing.
                if (audioService == null)
                    break;

                // Hands this activity's playlist to the service first, replacing any other
                // playlist it held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 without a playlist; PLAYER_TYPE 0
                // matches the value sent when binding in onStart.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.pause:
                // Pause and stop go to the service whatever playlist it is playing.
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;


            case R.id.prev:
                // When this playlist is in the service, prev and next go to the service; otherwise
                // only the local selection moves and the list is redrawn.
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    // Not playing this playlist, so move the selection manually
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    // Not playing this playlist, so move the selection manually
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, showing a toast
                // for the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
        // Each entry uses the track number as its item id and the action as its group id;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem track = playlist.getItem(trackNumber);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info (group 6) is offered only for a non-null track.
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Setting a ringtone needs a phone radio
            if (ringtoneMenuEnabled && hasPhoneRadio())
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            // Notification, alarm and share entries need no phone radio.
            if (notificationMenuEnabled)
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id is the track number; -1 is passed straight to the superclass.
        int trackNumber = item.getItemId();

        if (trackNumber == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 send the user through requestWriteSettingsPermission when
            // WRITE_SETTINGS is missing; with it they go on to the storage permission check in
            // setRingtoneWithPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, trackNumber);
                    } else {
                        setRingtoneWithPermission(1, trackNumber);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, trackNumber);
                    } else {
                        setRingtoneWithPermission(2, trackNumber);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, trackNumber);
                    } else {
                        setRingtoneWithPermission(3, trackNumber);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackNumber);
                        if (track != null) {
                            // Share text comes from describeTrack, falling back to the app name
                            // when the track has neither a title nor a URI.
                            String message = describeTrack(track);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppConfig.getAppName(this, defaultSourceId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6:	// Show track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null) {
                        track.type.isLiveStream();

                        // Setting pendingTrackItem before showing the wait dialog matters, because
                        // that dialog's onPrepareDialog reads it to start the load.
                        pendingTrackItem = track;

                        // Show wait dialog while getting track info
                        showDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Group 11 downloads a non-stream, downloadable track and plays it afterwards.
            case 11:
                // Start downloading the file then playing it
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from replacing one created
                        // earlier for another track.
                        int autoPlayRequestCode = IdGenerator.next();
                        String title = track.title;

                        // Intent that plays the track once it is downloaded
                        Intent playIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries what AudioService needs to find the track again:
                        // index, player type, playlist id, the manager's action prefix, an
                        // optional title, and a PendingIntent that reloads the playlist file.
                        playIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", trackNumber);
                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio347133_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", title);
                        Intent loadIntent = Audio347133_PlaylistManager.createLoadIntent(this, "Audio347133_playlist.json");
                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // This PendingIntent is handed to the cache service as the autoplay intent
                        // for the download; a bound service receives it through startDownload.
                        PendingIntent pending = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Start the download
                        if (audioCacheService != null)
                            audioCacheService.startDownload(track.uri, false, true, pending);
                        else {
                            // Service not bound, so start it with the download request
                            intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // Service not bound: the same request travels as DOWNLOAD extras with
                            // AUTOPLAY true and the PendingIntent.
                            intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", track.uri);
                            intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                            intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Group 12 downloads without playing, via downloadFile or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                // Start downloading the file but don't play it
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(track.uri);
                        else {
                            // Service not bound, so start it with the download request
                            intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", track.uri);
                            intent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;

            // Groups 14 and 15 both play the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(trackNumber);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop here act only when the service is playing this playlist and the
            // chosen track is its current one.
            case 16:
                // Pause the current track
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackNumber))
                    break;

                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case 17:
                // Stop playback
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackNumber))
                    break;

                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // For the service's current track, seeks to 0 and clears its saved cache progress; for
            // another track only the saved progress is cleared. The list redraws only if one of
            // these happened.
            case 18:
                // Start the track over from the beginning
                if (audioService != null && playlist != null) {
                    boolean force = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                        force = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                        force = true;
                    }
                    if (force) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete uses the bound cache service or, without it, a DELETE intent.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(track.uri);
                        else {
                            // Service not bound, so start it with the delete request
                            intent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its conditions were not met and nothing
        // happened.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio347133_activity_title);
        // setInflatedId(NO_ID) keeps the id declared in the inflated layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // All control buttons share onClick, which dispatches by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        // Shuffle and repeat indicators
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Dereferenced without a check, so the recycler must exist in the layout.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // True if track info was being shown or loaded
        boolean trackInfoActive;
        // A pending track item alone marks track info as active, even if its dialog had not yet
        // opened before the restart.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The LastBad7Html key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoActive = true;

            // Restore track info dialog data
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text shows the last status before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else
            trackInfoActive = false;

        // See if we intend to start automatically at a particular track
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation does
        // not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is neither loading nor expanding, this is a fresh start: an expandable
        // playlist is loaded from its JSON file, with the result arriving as a broadcast;
        // otherwise the playlist is built from resources right here.
        if (!Audio347133_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio347133_track_types, R.array.Audio347133_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; the result arrives in PlaylistManagerReceiver
                needRefreshAction = true;
                // Max age is one day (86400000 ms), or 0 while track info is shown or loading.
                long maxAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.norbefen.djdangdut.Audio347133.PlaylistManager.action.LOAD", null, this, Audio347133_PlaylistManager.class);
                loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347133_playlist.json");
                loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio347133/playlist_795908_547916_347133";
                expander = expander.fromResources(this, R.array.Audio347133_track_files, R.array.Audio347133_track_titles, R.array.Audio347133_track_descriptions, R.array.Audio347133_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The playlist id is the activity class name, matching what expandPlaylist gives
                // the manager.
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already under way, as after a rotation; on a fresh start the flags are
            // recomputed, and the result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio347133_track_types, R.array.Audio347133_track_files);
            // If the playlist is still being expanded, keep the refresh indicator going
            if (Audio347133_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Display can be null, leaving displayRotation at -1.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState reach the same
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or cancel keeps
                                // onSaveInstanceState from restoring the dialog after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_WAIT_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If the current task is running, cancel it
                        if (trackInfoTask != null) {
                            // Clearing pendingTrackItem with the task keeps a saved state from
                            // restarting the load on recreation.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists; a spin requested before the menu
        // existed starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the indicator if it was requested before the menu existed
            if (refreshSpinning) {
                startRefreshSpinner();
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

    /** Clean up any async tasks. */
    @Override
    protected void onDestroy() {
        // Cancelled so the task's completion callbacks are not delivered after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        // Stops the blink timer so it stops posting ticks for a destroyed activity.
        titleBlinkTask.stop();
        super.onDestroy();
    }

    /** Handle item selection. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position first, then asks the manager to expand the playlist
                // again; the result arrives as PLAYLIST_EXPANDED.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String title = "";
                // While the service has a track, shares its now-playing text, unless it is the
                // no_track string, plus the URI of a shareable current item; otherwise describes
                // the activity's current track.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, nowPlaying);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (title.length() > 0)
                            title += " ";
                        title += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                {
                    // Falls back to the app name so the share intent always has text.
                    if (title.length() == 0)
                        title = getString(R.string.listening_to, AppConfig.getAppName(this, defaultSourceId));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // Shuffle and repeat menu items set handled to false after applying the mode, so
                // the superclass also sees the selection.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat modes change from the menu only when a playlist exists.
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass; its true result wins, otherwise handled is
        // returned.
        if (!handled)
            if (super.onOptionsItemSelected(item))
                return true;
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position, playback state and current track are saved on each pause.
        savePlaylistState();

        retainingInstance = false;
    }

    /** Fills in the track info dialog, or starts loading the track info. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View temp;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing to fill if the dialog was dismissed or its view was never inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title falls back to the track_has_no_title string.
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist
                temp = trackInfoView.findViewById(R.id.artist_heading);
                // Each section's heading, divider line and text are shown only when its value is
                // non-empty, and all three are GONE otherwise; album, year, stream status and
                // description below follow the same rule.
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (temp != null)
                        temp.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (temp != null)
                        temp.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album
                temp = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (temp != null)
                        temp.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (temp != null)
                        temp.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year
                temp = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (temp != null)
                        temp.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (temp != null)
                        temp.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast status
                temp = trackInfoView.findViewById(R.id.shoutcast_heading);
                // The stream status text is empty for file tracks, so this section appears only
                // for live streams.
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (temp != null)
                        temp.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (temp != null)
                        temp.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                temp = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (temp != null)
                        temp.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the text is laid out
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (temp != null)
                        temp.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;

            case DIALOG_WAIT_GETTING_TRACK_INFO:
                // Kept in a final local so the listeners refer to this item even after the field
                // is cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch their metadata from the page URL unless isNewHtml rejects
                    // it, in which case the dialog opens with no metadata.
                    if (item.type.isLiveStream()) {
                        // Get the stream information
                        String pageUrl = item.uri;
                        if (isNewHtml(pageUrl)) {
                            // Kept set while the fetch runs, so rotation saves it and the load
                            // restarts on recreation.
                            pendingTrackItem = item;
                            MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                                @Override
                                public void onResult(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // Only error codes -3 and -1 keep the page as the last bad one.
                                    if ((errorCode == -3) || (errorCode == -1))
                                        lastBadHtml = html;
                                }
                            });
                            // Stored so cancelling the wait dialog or onDestroy can cancel the
                            // fetch.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{pageUrl});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    // Read the tags of the file
                    pendingTrackItem = item;
                    // Shared by the asset and stream tag readers: it copies the tags, uses the
                    // item title when the tag title is empty, and swaps the wait dialog for the
                    // info dialog.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);

                            // Tag title wins when present; otherwise the playlist's title for the
                            // item is shown.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset tracks are opened from the playlist's folder inside the app's assets.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // The file is in the playlist's asset folder
                            String filePath = item.uri;
                            String playlistPath = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String assetPath = playlistPath != null && !"".equals(playlistPath) ? playlistPath + "/" + filePath : filePath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            return;
                        }
                    }

                    // Other tracks have their tags read from the uri by StreamInfoTask.
                    StreamInfoTask localTask = new StreamInfoTask(listener);
                    trackInfoTask = localTask;
                    localTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to load, so the wait dialog is removed on
                // the next handler pass.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
                        }
                    });
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ShuffleMode mode;
        RepeatMode repeat;
        MenuItem currentItem;
        // Checks the sub-menu entries matching the stored shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        // Check the current modes in the sub-menus
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                currentItem = subMenu.findItem(id);
                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeat = getRepeatMode();
                // OFF is the default, so any repeat mode other than ONE_TRACK and ALL_TRACKS
                // checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                currentItem = subMenu.findItem(id);
                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle the storage permission response for setting ringtones. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the ones set in setRingtoneWithPermission; a denied or empty result
        // sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackNumber, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackNumber, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Zero out state
        pendingRequestCode = -1;
        // The pending state is cleared for every code, including those passed to the superclass.
        pendingTrackNumber = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads resume only for expandable playlists.
        if (playlistExpandable)
            AdManager.resumeAds();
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

    /** Save the transient state, such as the track info dialog data. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A saved pending item makes onCreate treat track info as active and use a zero max age
        // when loading.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position in the dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The live scroll offset is read only while the dialog shows; otherwise nothing is
            // stored and onCreate restores 0.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info dialog data
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys match the ones onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /** Bind to the player service and register the receivers. */
    @Override
    protected void onStart() {
        Intent intent;
        super.onStart();

        // Player type comes from the stored preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true; // avoid double-bind
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows
            // asynchronously.
            intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player status changes
        if (audioServiceReceiver == null) {
            // Each receiver is created only when null, and onStop sets it back to null, so
            // registration happens once per start.
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Draws the controls from whatever service reference is held now; onServiceConnected
        // refreshes them again after binding.
        refreshControls();
    }

    /** Disconnect from the player service when stopping. */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio347133_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The cache sync task is cancelled so it does not redraw a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop receiving feedback from player
        if (serviceBound || serviceBinding) {
            // Unbinding is done after a completed bind or while a bind is still pending.
            unbindService(playerConnection);
            // Both flags reset so the next onStart binds again.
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping cached views makes refreshControls and setTrackTitle look them up again; a null
        // seekBar also stops progressUpdater at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A -1 swatch leaves the background unchanged; the text color is applied either way, with
        // -1 falling back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.norbefen.djdangdut.Audio347133.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347133_PlaylistManager.class);

        // The manager receives a playlist built without fromResources but with the same path, id
        // and modes; the resource array ids tell it where to find files, titles, descriptions and
        // types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio347133/playlist_795908_547916_347133";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio347133_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347133_track_files);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347133_track_titles);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347133_track_descriptions);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347133_track_types);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347133_playlist.json");
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        PlaylistAdapter adapter;

        if (playlistView == null)
            return;

        // The adapter is created once and reused; later calls swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio347133));
        } else {
            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Scroll position comes from savePlaylistState, 0 if none was saved.
        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }

        // Start any pending automatic play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Pending auto play fires only when the service is stopped, or paused on a
                // different playlist, so an active session of this playlist is not restarted.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when the play was skipped.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrackAt(0);
            } else
                return;

            // Reached only when an auto play was pending; without one the method returns above.
            autoPlayPending = false;
        }

    }

    private SharedPreferences getAppPreferences() {
        // Holds PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity getPreferences file
        // that keeps the list position.
        return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        RepeatMode mode = null;
        // With preferences available the stored name, defaulting to OFF, always wins; valueOf
        // throws for an unknown name rather than returning null, so the fallbacks below run only
        // without preferences.
        if (preferences != null)
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        ShuffleMode mode = null;
        // Same rule as getRepeatMode: the stored name, defaulting to SEQUENTIAL, wins whenever
        // preferences exist.
        if (preferences != null)
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Example: if row 7 is the first fully visible one, listIndex becomes 7; -1, with no
            // fully visible row, is stored as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
                topIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        // The playback state name and current index are saved alongside the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Many controls use this to choose between commanding the service and only moving the
        // local selection.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23.
        boolean rc = true;

        // Just return true for pre-Marshmallow devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            rc = Settings.System.canWrite(this);

        return rc;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshSpinner() {
        boolean spinning;
        // Expands the refresh action view when the menu item exists; otherwise refreshSpinning
        // stays true so onCreateOptionsMenu starts it once the item appears.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        } else
            spinning = true;
        refreshSpinning = spinning;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clearing the flag also stops a not-yet-created menu from starting the spinner later.
        refreshSpinning = false;
    }

    private void refreshControls() {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // Without a service, or with the service on another playlist, everything resets to idle:
        // disabled bar, play button, 0:00 times, no_track title, blinking stopped, list redrawn.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // Max and progress are both in milliseconds.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when not shown yet or showing no_track, keeping error or
            // stream text set by broadcasts.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int ms = audioService.getPosition();
            String s = "0:00";
            if (ms != -1) {
                seekBar.setProgress(ms);
                s = TimeFormatter.format(ms);
            } else
                seekBar.setProgress(0);
            setCurrentTime(s);


            ms = audioService.getDuration();
            s = "0:00";
            if (ms != -1)
                s = TimeFormatter.format(ms);
            setTotalTime(s);

            // Starts the progress ticks; progressUpdater keeps rescheduling itself while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else
            seekBar.setProgress(0);

        // Reinstalled on each call; user drags seek the service only when it plays this playlist
        // but update the elapsed text either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Switch between play and pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.norbefen.djdangdut.Audio347133.PlaylistManager.action.SAVE", null, this, Audio347133_PlaylistManager.class);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347133_playlist.json");
        // The playlist is handed to the manager through the static setter before the SAVE intent,
        // so the manager saves this instance.
        Audio347133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Stops blinking the elapsed time and leaves it visible. */
    private void stopTitleBlink() {
        // The view must already have been looked up for the blink to be stopped and the time left
        // visible.
        if (titleBlinkTask != null && currentTimeView != null) {
            titleBlinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // Records each title set so onSaveInstanceState can restore it and the receivers can
        // compare it with no_track.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /** Handle a click on an item in the list. */
    @Override
    public final void onTrackClick(int trackNumber) {
        // Negative track numbers are ignored.
        if (trackNumber < 0)
            return;

        playTrackAt(trackNumber);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Receives status notifications from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // True if the service has no playlist or the same one as ours
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The flag just above is computed before playlist is replaced: true when the
                // service has no playlist or holds the one shown before loading. Stored modes then
                // override whatever the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Grab the loaded playlist
                Playlist tempPlaylist = Audio347133_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state into the loaded playlist.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Set repeat and shuffle button states
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back at once through the manager.
                    savePlaylist();
                    if (same) {
                        // Only a service that had no playlist or the old one is pointed at the new
                        // instance.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    // Blink the elapsed time while paused
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTask != null)
                            titleBlinkTask.start();
                    }
                }
            } else if ("com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();

            } else if ("com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Grab the expanded playlist
                Playlist tempPlaylist = Audio347133_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Set repeat and shuffle button states
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                stopRefreshSpinner();

            } else if ("com.norbefen.djdangdut.Audio347133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has a
                    // visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /** Receives status notifications from the ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives information from the player service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure we're playing our playlist
            if (!isPlayingPlaylist())
                return;

            // Broadcasts are acted on only while this playlist is in the service, so errors from
            // another playlist are ignored too.
            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name, since valueOf accepts nothing
                // else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the bar because playback is
                    // about to start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing reruns refreshControls, which also restarts the progress ticks.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused starts blinking the elapsed time.
                        updatePlayPauseButtons(false);
                        if (titleBlinkTask != null)
                            titleBlinkTask.start();
                        break;
                }

                // Update the track icons
                {
                    // The list is redrawn after each state change so the per-track icons follow
                    // playback.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

            } else if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in milliseconds from SEEK_POSITION, 0 when missing.
                    int position = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped, new text is blanked
                // unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't show the text of a stopped track
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);

            } else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                // Error text replaces the title; a null message leaves it unchanged.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles the cache status of the files in the playlist with the files on storage and,
     * when the audio service is reachable, with the playing item.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground and onPostExecute read its playlist,
         * services and list.
         */
        Audio347133 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Reads the activity's playlist and services from the background thread.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Storage readiness and auto-download come from CachePreferences for this pass.
                boolean storageReady = CachePreferences.isCacheEnabled();
                boolean online = CachePreferences.isAutoDownloadEnabled();

                // With the audio service, the playing item is tracked as well; without it only the
                // cached flags are reconciled.
                if (activity.audioService != null) {
                    // Get the currently playing item, if any
                    boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The empty item stands for no playing item when the service holds a different
                    // playlist.
                    AudioItem playingItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();
                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String path = item.uri;
                        boolean playing = item.isSameTrack(playingItem);

                        // Only items the cache reports as downloaded are checked.
                        if (activity.audioCacheService.isDownloaded(path)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(path);
                            // A cached flag with a missing file, or with storage not ready, is
                            // cleared; a DOWNLOADED state without the flag is flagged if the file
                            // exists, otherwise reset to NONE.
                            if (ci.cached) {
                                // File is not where we thought it was, reset to not cached
                                if (!(storageReady && activity.cachedFileExists(ci.fileName))) {
                                    activity.audioCacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.cachedFileExists(ci.fileName))
                                    activity.audioCacheService.setItemFlag(path, true);
                                else
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = ci.state;

                            // With auto-download on, queued items start downloading; items marked
                            // PLAYING or STREAMING that are not the current playing track become
                            // STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                // Start the queued download
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!current || !playing)) {
                                activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Flag the item that is playing or paused
                        if (current && playing) {
                            CacheItem.CacheState state;
                            // The playing item's state becomes STREAMING, PLAYING or PAUSED from
                            // the service; when neither playing nor paused it is left as is.
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(path, state);
                            changed = true;
                        }
                    }
                } else {
                    int length = activity.playlist.size();
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String path = item.uri;

                        if (activity.audioCacheService.isDownloaded(path)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(path);
                            // Without the audio service, a cached item with its file present is
                            // skipped, and a non-cached one matters only in the DOWNLOADED state.
                            if (ci.cached) {
                                if (storageReady && activity.cachedFileExists(ci.fileName))
                                    continue;
                                // File is not where we thought it was, reset to not cached
                                activity.audioCacheService.setItemFlag(path, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (storageReady && activity.cachedFileExists(ci.fileName))
                                    activity.audioCacheService.setItemFlag(path, true);
                                else
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether anything changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread and redraws only for uncancelled runs that changed something.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
