/*
 * Shows a bundled audio playlist, binds to a playback service and keeps its controls in step with
 * the local broadcasts that service sends. The playlist is either built at once from resource
 * arrays or loaded and expanded by a companion playlist manager service, which passes results back
 * through a shared static slot and a broadcast. Track presses and the play button hand the
 * playlist to the audio service and start it with a play intent. State, position, text and error
 * broadcasts then drive the seek bar, time labels, title and play/pause buttons. Shuffle and
 * repeat modes live in shared preferences and are read back whenever needed, and binding and
 * receiver registration start in onStart and are undone in onStop.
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

public class Audio347127
        extends AndromoActivity
        implements
        android.view.View.OnClickListener,
        com.norbefen.djdangdut.PlaylistAdapter.TrackClickListener,
        com.norbefen.djdangdut.PlaylistAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and removed in
     * onStop, so onCreate must run before onStart uses it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled with interrupt and cleared in onStop when set, so a reconciliation pass never
     * outlives the visible screen.
     */
    private Audio347127.PlaylistCacheTask playlistCacheTask;

    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on these same values, so they must stay distinct.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Each receiver is non-null only while registered: onStart creates it only when null and
     * onStop unregisters and clears it, so repeated start/stop cycles never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Lazily filled by setTrackTitle and cleared in onStop and playTrackAt, so the next title
     * update looks the view up again.
     */
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * True when the resource arrays describe a playlist that needs the manager service; it decides
     * whether onStop saves the playlist and onRestart resumes ads, and survives recreation through
     * the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is consumed
     * once by whichever of refreshPlaylistAdapter or the service connection first sees both a
     * playlist and a service.
     */
    private boolean startPlaybackPending;
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance;
    /**
     * Null until the options menu is created; refreshSpinning records a spin request made before
     * then so onCreateOptionsMenu can replay it, and it is carried across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    /**
     * Decides whether the refresh item stays in the options menu; restored from the saved state or
     * set when the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * May be swapped for the service's own playlist object when both describe the same playlist,
     * so the list and the service then share one current index and state.
     */
    private Playlist playlist;
    private AudioCacheApi pendingTask;

    /**
     * Taken from the binder in playerConnection; onDestroy drops it, and onServiceDisconnected
     * leaves it in place.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * serviceBinding is set when bindService is called and serviceBound once connected; together
     * they stop onStart and playTrackAt from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The two colour fields keep their starting values only until applyToolbarTheme replaces them
     * during onCreate.
     */
    private int toolbarColor;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean cacheBound;

    /**
     * Ringtone type 1, 2 or 3 and the row index, kept across the permission dialogs and the system
     * settings screen; -1 in both means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Passed to AppConfig.getAppName to build the fallback share text when a track gives none.
     */
    int defaultSourceId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text
     * shown instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * These flags gate the track context menu entries and the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Current blink phase; the blinker flips it on each tick, so visibility alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so work posted from task callbacks runs where
     * dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    // Toggles the current time display on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been looked up; the phase shown is the one
            // stored before the flip.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * One tick of seek bar refresh; it reposts itself every 1000 ms only while the service reports
     * playing, so it stops on its own after a pause or stop and must be restarted by
     * updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Texts and scroll offset of the track info dialog; all are written to the saved state and
     * read back in onCreate so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last stream whose metadata fetch failed; volatile because
     * MetadataListener.onError writes it from the fetch callback.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is filled until its OK button or cancel clears it; it
     * decides whether onPrepareDialog fills the views and how long a playlist copy may be when
     * loaded.
     */
    boolean showingTrackInfo;
    private String statusText;

    private static boolean enabled = true;

    /**
     * One static checker shared by every instance of this screen and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * True only for a non-null address that differs from the last failing one; for example with
     * lastBadHtml "x", "x" gives false and "y" gives true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the file path comes from the cache service
     * and is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the audio
     * service's state, off the main thread. doInBackground returns a Boolean telling whether any
     * record changed, and onPostExecute then refreshes the list. The activity field must be set
     * before execute, because every step reads the playlist and services through it.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio347127 activity;

        @Override protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Both the playlist and a bound cache service are needed; otherwise the result is
            // simply false.
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is off, canDelete is false, so every cached flag is cleared and
                // every downloaded state is reset to NONE below.
                boolean canDelete = CachePreferences.isCacheEnabled();
                boolean rebuild = CachePreferences.isAutoDownloadEnabled();

                // With a bound audio service the pass also syncs playing, streaming and paused
                // states; without one only file existence is checked.
                if (activity.audioService != null) {
                    boolean playlist_is_current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item matches no row, so no
                    // row is treated as current.
                    AudioItem trackOfInterest = playlist_is_current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int track_count = activity.playlist.size();

                    // The cancellation check on each row lets onStop's cancel stop a long pass
                    // early.
                    for (int i = 0; i < track_count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean track_is_current = item.isSameTrack(trackOfInterest);
                        if (activity.cacheService.isDownloaded(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A cached flag is kept only while caching is on and the file still
                            // exists.
                            if (cacheItem.cached) {
                                boolean ok = canDelete && activity.cacheFileExists(cacheItem.fileName);
                                if (!ok) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = canDelete && activity.cacheFileExists(cacheItem.fileName);
                                if (ok) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued tracks start downloading only with auto-download on, and only
                            // when the item is downloadable and not a live stream.
                            if (rebuild && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlist_is_current || !track_is_current)) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING, PLAYING or PAUSED from the service;
                        // when it is neither playing nor paused, continue skips the update and
                        // leaves changed as it was.
                        if (playlist_is_current && track_is_current) {
                            final CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.cacheService.setItemState(uri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only the flag and downloaded-state checks run, with
                    // the same rules as above.
                    int ntracks = activity.playlist.size();
                    for (int i = 0; i < ntracks && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        if (activity.cacheService.isDownloaded(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean ok = canDelete && activity.cacheFileExists(cacheItem.fileName);
                                if (!ok) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = canDelete && activity.cacheFileExists(cacheItem.fileName);
                                if (ok) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass was not cancelled,
         * something changed and the view still exists.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean result_changed = (Boolean) result;

            if (! isCancelled() && result_changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }

    /**
     * Builds the share text for one track: the title, then artist, album and year in brackets
     * joined by ", " and skipping empty parts, then the address when the item is shareable. For
     * example title "Song", artist "A", album "B" and no year give "Song (A, B)". A track with an
     * empty or null title uses its address alone. The text goes through the listening_to string;
     * null input or an empty result returns "" so callers can substitute the app name.
     */
    private String buildListeningText(AudioItem item) {
        String itemTitle = "";
        String itemArtist = "";
        String itemAlbum = "";
        String itemYear = "";

        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                itemArtist = item.artist;
                itemAlbum = item.album;
                itemYear = item.year;

                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                            if (hasYear) {
                                itemTitle += ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                itemTitle += ", " + itemYear;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += itemAlbum;
                            if (hasYear) {
                                itemTitle += ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                itemTitle += itemYear;
                            }
                        }
                    }
                    itemTitle += ")";
                }

                // Shareable items get their address appended after one space, so a shared text can
                // be followed back to the stream.
                boolean isstream = item.isShareable();
                if (isstream) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                itemTitle = item.uri;
                if (itemTitle == null || itemTitle.length() <= 0) {
                    itemTitle = "";
                }
            }
        }

        // An empty result is returned as "" rather than formatted, so the caller can detect it and
        // use its own fallback.
        final String listeningText = itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";

        return listeningText;
    }

    /**
     * Types 1, 2 and 3 stand for ringtone, notification sound and alarm sound. The type also
     * serves as the permission request code, so onRequestPermissionsResult can tell which sound
     * was wanted and finds the row in pendingTrackIndex. When storage permission is already
     * granted the service starts at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains first; OK requests
            // the permission and Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio347127.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the permission is requested straight away with the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Any other type starts nothing, but the pending values are still cleared.
            switch (type) {
                case 1: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen that grants write-settings access to this
     * package, with request code 50. The pending values are kept for that round trip;
     * onActivityResult checks access again and resumes through setRingtoneWithPermission.
     * Declining clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // A "package:" URI names this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Builds the info dialog texts from a track and optional stream info and shows the dialog. It
     * may be called from task callbacks, so the work is posted to the main-thread handler.
     * Clearing the task and pending item first marks the lookup as finished before the progress
     * dialog is removed.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String trackInfoShoutcast = "";

                    // A reference comparison with ShoutcastInfo.empty(); any other result fills
                    // the stream block.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        final String separator = System.getProperty("line.separator");
                        // With a reported song title the dialog title becomes the track title, a
                        // blank line and then the song title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the block continues with listeners,
                        // peak, maximum and bitrate, one per line, joined with the platform line
                        // separator.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    Audio347127.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are emptied, so setTrackInfoText hides those sections
                    // for every dialog shown this way.
                    Audio347127.this.trackInfoArtist = "";
                    Audio347127.this.trackInfoAlbum = "";
                    Audio347127.this.trackInfoYear = "";
                    Audio347127.this.trackInfoDescription = item.description;
                    // The scroll offset starts at the top for a new dialog; a saved offset is only
                    // used after recreation.
                    Audio347127.this.trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the views.
                    Audio347127.this.showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Posted when an asset could not be opened, so the dialog still appears with the track's own
     * title and description.
     */
    static final class TrackInfoFailure implements Runnable {

        Audio347127 activity;
        AudioItem item;

        TrackInfoFailure(Audio347127 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void run() {
            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Receives the result of an asset or stream info task and shows the dialog from the item
     * alone, with an empty stream block.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        Audio347127 activity;
        AudioItem item;

        TrackInfoCallback(Audio347127 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void onTrackInfo(TrackInfo info) {
            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so playback
     * started from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum name; a missing extra makes valueOf throw, as
                // Enum.valueOf does for null.
                String strValue = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(strValue);

                switch (newState) {
                    // Preparing shows the pause button at once and resets the clock to 0:00 before
                    // any position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // A pause starts the blinking clock; the next Playing, Preparing or Stopped
                    // state stops it through resetTimeBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    // updatePlaybackUi rereads duration and position and restarts the one-second
                    // progress ticks.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                    }
                    break;

                    case Stopped: {
                        // onStop clears the cached seek bar, so it may need looking up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // The title is blanked unless it already shows the no-track text, so a
                        // stop never overwrites that placeholder.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default: {
                    }
                    break;
                }

                // The list is redrawn after every state change so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                // Empty text becomes the no-track placeholder; non-empty text is blanked while
                // stopped unless the title already shows that placeholder.
                String text = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if ((state == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a broadcast without a message
                // leaves the title unchanged.
                String message = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist serviceQueue) {
        if (audioService != null && serviceQueue != null) {
            final Playlist currentQueue = audioService.getPlaylist();
            if (currentQueue != null) {
                Playlist.prepareForMerge();
                // When the service already holds this activity's playlist object, the index lookup
                // is skipped and only playbackState is copied.
                if (! currentQueue.isEqualTo((Object) playlist)) {
                    // When the service's queue is a different playlist nothing is handed over, not
                    // even the playback state.
                    boolean current = currentQueue.isSamePlaylist(serviceQueue);
                    if (!current) {
                        return;
                    }
                    // The service's own index is kept while its item matches the service's current
                    // item; otherwise the current item is searched for in the new queue by object
                    // and then by address.
                    int ix = currentQueue.getCurrentIndex();
                    if ((ix == -1) || !AudioItem.isSameTrack(currentQueue.getItem(ix), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            ix = serviceQueue.indexOf(serviceItem);
                            // Matching by address finds the track even when the new queue holds a
                            // different object for it.
                            if (ix == -1) {
                                ix = serviceQueue.indexOf(serviceItem.uri);
                            }
                        } else {
                            ix = -1;
                        }
                    }
                    // An index of -1, or one outside the new queue, leaves the new queue's current
                    // index as it was.
                    if (serviceQueue.isValidIndex(ix)) {
                        serviceQueue.setCurrentIndex(ix);
                    }
                }
                serviceQueue.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 after each setPlaylist call made from this class.
            audioService.setPlaylist(serviceQueue);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies results from the playlist manager service. Loaded or expanded playlists arrive
     * through the manager's shared static slot, get the saved modes applied, are synced to the
     * service and bound to the list. A playlist that could not be loaded triggers an expansion
     * from resources, and an error only stops the spinner when it came from expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced, so it tells whether
                // the service had no playlist or this same one.
                boolean currentIsSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are read first and override whatever modes the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio347127_PlaylistManager.getSharedPlaylist();
                // A null slot means there is nothing to show, so the broadcast changes nothing.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager, refreshing its
                    // saved copy.
                    savePlaylist();

                    // The service gets the new object only when it had no playlist or this same
                    // one before.
                    if (currentIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // A paused service on this playlist restarts the blinking clock, since
                    // updatePlaybackUi does not start it.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is expanded from the resource
                // arrays, which ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentIsSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio347127_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the slot held no playlist.
                stopRefreshAnimation();
            } else if ("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status travels as an enum name; valueOf throws for a name it does not
                    // know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                        }
                        break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;

                        default: {
                        }
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The playlist is put in the shared slot before the service starts, so the manager finds it
     * there; it uses the same file name as loading and expanding.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.norbefen.djdangdut.Audio347127.PlaylistManager.action.SAVE", null, this, Audio347127_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347127_playlist.json");
        Audio347127_PlaylistManager.setSharedPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * With the menu built the refresh item's action view is expanded; otherwise the request is
     * stored in refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapsing the action view stops the spinner, and the stored request is dropped so it is not
     * replayed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * False whenever the service is unbound or no playlist is loaded yet; most playback UI
     * decisions depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * statusText is recorded even when the view is missing, because other methods compare it with
     * the no-track text and it is saved across recreation.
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
     * The view is looked up only when not cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The position is an adapter index and is also set as the playlist's current index. The
     * service gets the playlist with autostart off.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set before the service receives the playlist, so it starts from this
            // row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter or a service only the playlist index changes and nothing plays.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play action comes from the service itself, and the row index travels as
            // TRACK_INDEX.
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", position);
            startService(playerIntent);

            // Cleared so the next title update finds the view again.
            trackTitleView = null;
            // Not yet bound: binding now defers the UI refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * A colour of -1 means no swatch, so the controls panel keeps its background; the lightness
     * value is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int lightness) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(lightness);
    }

    /**
     * A lightness of -1 takes the text colour of the toolbar theme as the active colour; any other
     * value is used as the colour itself. The inactive colour is the theme's dimmed form of it, or
     * equals it when no theme is found. Player buttons, title and times get the active colour and
     * the shuffle and repeat icons the inactive one, until update calls repaint them.
     */
    private void applyToolbarTheme(int lightness) {
        if (lightness == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int accentColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, resId));
                activeColor = accentColor;
            }
        } else {
            activeColor = lightness;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, resId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A named store kept apart from the activity-private preferences that savePlaybackState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norbefen.djdangdut.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, OFF by default; an unknown stored name makes valueOf throw. The
     * fallback chain of playlist, then service, then OFF runs only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Pushes the mode to the service and to the playlist, repaints the indicator and commits it to
     * preferences at once. A null or empty toast text stays silent, which is how the menu items
     * call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF uses the inactive colour and the plain repeat icon, ONE_TRACK the repeat-one icon; every
     * listed case ends with the colour filter applied after the switch, and only the default case
     * returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = activeColor;
            switch (mode) {
                case OFF: {
                    color = inactiveColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                }
                break;

                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                }
                break;

                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                }
                break;

                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as getRepeatMode with SEQUENTIAL as default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Turning shuffle on reshuffles the activity's playlist. The service's queue is shuffled too,
     * but only when there is no playlist or hasSameOrder reports a different order. Turning
     * shuffle off only changes the mode, not the current order. The choice is committed to
     * preferences and an optional toast is shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioQueue = (audioService != null ? audioService.getPlaylist() : null);
        if (audioQueue != null) {
            audioQueue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioQueue.hasSameOrder(playlist)) {
                    audioQueue.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current icon and takes the active colour; SEQUENTIAL shows the plain icon
     * in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color = activeColor;
            switch (mode) {
                case SEQUENTIAL: {
                    color = inactiveColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                }
                break;

                case SHUFFLE: {
                }
                break;

                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value; the cancel
     * listener covers back or a tap outside.
     */
    private void showConfirmDialog(String msg,
                                   android.content.DialogInterface.OnClickListener listener,
                                   android.content.DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream and, for ringtones only, that the device can make
     * calls. Each failure shows a long toast naming the sound type. Notification and alarm sounds
     * pass the last check on devices without telephony. On success the item, playlist folder and
     * type go to the ringtone service.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!hasExternalStorage) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        final boolean phoneCapable = isPhoneCapable();
                        if (phoneCapable || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Defaults to true, so a missing telephony manager counts as phone capable; only
     * PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneCapable() {
        boolean phone_capable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            phone_capable = false;
        }
        return phone_capable;
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Holds the heading, divider and text view of each optional section of the info layout; any id
     * not found stays null and setTrackInfoText skips it.
     */
    private final class TrackInfoView {

        TextView titleText;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;

        TrackInfoView(View view) {
            titleText = (TextView) view.findViewById(R.id.title_text);
            artistHeading = view.findViewById(R.id.artist_heading);
            artistLine = view.findViewById(R.id.artist_line);
            artistText = (TextView) view.findViewById(R.id.artist_text);
            albumHeading = view.findViewById(R.id.album_heading);
            albumLine = view.findViewById(R.id.album_line);
            albumText = (TextView) view.findViewById(R.id.album_text);
            yearHeading = view.findViewById(R.id.year_heading);
            yearLine = view.findViewById(R.id.year_line);
            yearText = (TextView) view.findViewById(R.id.year_text);
            shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
            shoutcastLine = view.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
            descriptionHeading = view.findViewById(R.id.description_heading);
            descriptionLine = view.findViewById(R.id.description_line);
            descriptionText = (TextView) view.findViewById(R.id.description_text);
        }
    }

    /**
     * Seeds the shared slot with an empty playlist carrying path, source, saved modes and id, then
     * asks the manager to fill it from the four resource arrays and save the result. The outcome
     * comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent playlistExpandIntent = new Intent("com.norbefen.djdangdut.Audio347127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347127_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio347127/playlist_795908_547916_347127";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        // onCreate's resource build uses the same id, so both ways of building produce playlists
        // with matching ids.
        builder.playlistId = getClass().getName();
        Audio347127_PlaylistManager.setSharedPlaylist(builder.build());
        playlistExpandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347127_track_files);
        playlistExpandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347127_track_titles);
        playlistExpandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347127_track_descriptions);
        playlistExpandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347127_track_types);
        playlistExpandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347127_playlist.json");
        playlistExpandIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the row stored as "listIndex", 0 by default. A pending autoplay runs only when the
     * service is stopped, or paused on another playlist, and the request is cleared either way.
     * For example autoPlayTrack 3 while the service plays another playlist does nothing, and the
     * request is then lost.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity fills the first three arguments, so it also serves as the track click
            // and context menu listener.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio347127);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Written to the activity-private preferences, which are a separate store from getPrefs.
     * NO_POSITION occurs when the list is empty or no row is fully visible, and is stored as 0.
     * playlist.playbackState must be non-null here.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is what refreshPlaylistAdapter scrolls back to.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Before API 23 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Brings the whole player area up to date from the service. When it plays this playlist the
     * seek bar is enabled, its range set from the duration, times filled and progress ticks
     * started while playing; otherwise every control is reset to the no-track state. The seek bar
     * is looked up again on each call because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean can_play = audioService != null && isPlayingPlaylist();

            if (can_play) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title has been shown or it still shows
                    // the placeholder, so an error message already shown stays.
                    if ((trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    boolean is_playing = audioService.isPlaying();
                    if (is_playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; it reads the fields when fired, so the
                // newest service is used.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the code is ignored, and a drag
                        // seeks only when this playlist is the service's.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean is_playing = audioService.isPlaying();
                updatePlayPauseButtons(is_playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing while the time view has not been looked up; otherwise the blinking stops and
     * the clock is left visible.
     */
    private void resetTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist; for example playing true on another screen's playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean is_playing) {
        boolean flag = is_playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The binder is a ServiceBinder whose reference gives the service; on connect the service
     * switches to the shared cache file and then loads this screen's own cache file. A disconnect
     * clears cacheBound and pendingTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Audio347127_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            pendingTask = null;
        }
    };

    /**
     * On connect it stores the service, refreshes the UI and restarts the blinking clock when
     * paused. It then reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist audioQueue = audioService.getPlaylist();
                // A service holding this same playlist is adopted, so the list shows the service's
                // object; an empty or missing queue receives this playlist instead, and a
                // different non-empty playlist is left alone.
                if (audioQueue != null && audioQueue.size() != 0) {
                    if (playlist.isSamePlaylist(audioQueue)) {
                        playlist = audioQueue;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioQueue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Unlike refreshPlaylistAdapter, autoplay here runs whatever the service is doing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens; any mode
     * other than SEQUENTIAL checks the shuffle-on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;

                    default: {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The static checker is asked with the "material" value.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio347127_activity_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Inflates the player controls and wires every button to onClick before the list is set up. It
     * restores the saved state, reads the autoplay extra only on a fresh launch and then obtains
     * the playlist. When the manager is idle, an expandable playlist is loaded through it and any
     * other is built at once from resources. When it is busy its broadcast delivers the result
     * later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio347127_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info lookup was under way when the activity was
            // destroyed.
            if (pendingTrackItem != null) {
                showInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreation after rotation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        if (!Audio347127_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio347127_track_types, R.array.Audio347127_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is sent instead while the info
                // dialog is showing or pending.
                long maxAge = (showingTrackInfo || showInfo) ? 0 : 24 * 60 * 60 * 1000;
                Intent playlistLoadIntent = new Intent("com.norbefen.djdangdut.Audio347127.PlaylistManager.action.LOAD", null, this, Audio347127_PlaylistManager.class);
                playlistLoadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347127_playlist.json");
                playlistLoadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(playlistLoadIntent);
            } else {
                // A playlist that needs no expansion is built at once from the four arrays and
                // bound without waiting for a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio347127/playlist_795908_547916_347127";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio347127_track_files,
                        R.array.Audio347127_track_titles,
                        R.array.Audio347127_track_descriptions,
                        R.array.Audio347127_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Only on a fresh launch; otherwise the restored values are kept while the manager
            // finishes.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio347127_track_types, R.array.Audio347127_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running restarts the spinner on this new instance.
            if (Audio347127_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies real values.
        applyToolbarTheme(-1);
    }

    /**
     * Cancels a running info task, drops the service reference and stops the blinker so no tick
     * touches views after destruction.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * Binds to the audio service with its START action unless a binding exists or is pending,
     * registers the three receivers, and shows the UI as it stands, which is the disabled state
     * until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
            filter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norbefen.djdangdut.Audio347127.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves everything onCreate reads back; the info dialog's scroll offset is taken only while
     * the dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                final int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Ads resume only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved on each pause so the next adapter refresh scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache pass, unbinds when
     * bound or still binding and unregisters all receivers. Cached views are dropped so the next
     * start looks them up again, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio347127_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields "audio_event" from the activity type name.
     */
    private static String getEventName() {
        String name = "Audio".toLowerCase() + "_event";
        return name;
    }

    /**
     * Play hands the playlist to the service and plays from its current index, or 0 without a
     * playlist; pause and stop send the service's actions. Previous and next go through the
     * service only while it plays this playlist; otherwise they move the playlist's own index so
     * the marked row changes without playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row, which onContextItemSelected
     * decodes. Group 6 is track info, 1 ringtone (phone-capable devices only), 2 notification, 3
     * alarm and 4 share. A row with no item still gets a header and the sound and share entries,
     * but no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable()) {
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

    /**
     * An item id of -1 carries no row, so it goes straight to the superclass, as do unknown
     * groups; every group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the pending track and shows the progress dialog; onPrepareDialog starts
            // the actual lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            }
            break;

            // Each sound type first needs write-settings access and then storage permission, and
            // every step carries the type and row forward.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            break;

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            break;

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            break;

            case 4: {
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // An empty share text falls back to the app name.
                            String listeningText = buildListeningText(track);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppConfig.getAppName(this, defaultSourceId));
                            }
                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            // Download then play: the play PendingIntent carries row, player type, playlist id,
            // manager prefix, the title when present and a second PendingIntent that reloads the
            // saved playlist. A bound cache service receives it directly; otherwise a DOWNLOAD
            // intent with autoplay set starts the cache service.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two separate IdGenerator.next() values are used so the play and load
                        // PendingIntents do not replace each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio347127_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio347127_PlaylistManager.buildLoadIntent(this, "Audio347127_playlist.json");
                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Download only, under the same downloadable and non-live-stream rule; without
                    // a bound cache service an intent with autoplay off is sent.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            case 13: {
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;

            case 14:
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                // Pause and stop apply only when the row is the service's current track of this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 18: {
                // The current track is seeked to 0 and its saved progress cleared; any other row
                // only has its saved progress cleared, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                // Deletes through the bound cache service, or through a DELETE intent when
                // unbound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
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
     * The share item is forced onto the action bar when enabled and removed otherwise. The refresh
     * item stays only when needRefresh is set and then replays a pending spin request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text when it has a track, appending the address for
     * shareable items, then the playlist's current item, then the app name. Refresh saves the list
     * position before expanding again, and the repeat items need a loaded playlist. Unhandled
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.share: {
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    boolean isValid = trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track));
                    if (isValid) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppConfig.getAppName(this, defaultSourceId));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request codes 1 to 3 are the ringtone types set by setRingtoneWithPermission; a grant starts
     * the service for the pending row. Other codes go to the superclass. The pending values are
     * cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen; with access granted and a request still
     * pending the storage step resumes, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Each optional section shows its heading, divider and text when its value is non-empty and
     * hides all three otherwise. After showTrackInfo, for example, artist, album and year are
     * empty, so only title, stream block and description can appear. An empty title shows the
     * no-title text.
     */
    private void setTrackInfoText(TrackInfoView views) {
        TextView titleText = views.titleText;
        if (titleText != null) {
            final String titleText_string = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
            titleText.setText(titleText_string);
        }

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (views.artistHeading != null) {
                views.artistHeading.setVisibility(View.VISIBLE);
            }
            if (views.artistLine != null) {
                views.artistLine.setVisibility(View.VISIBLE);
            }
            if (views.artistText != null) {
                views.artistText.setText(trackInfoArtist);
                views.artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (views.artistHeading != null) {
                views.artistHeading.setVisibility(View.GONE);
            }
            if (views.artistLine != null) {
                views.artistLine.setVisibility(View.GONE);
            }
            if (views.artistText != null) {
                views.artistText.setVisibility(View.GONE);
            }
        }

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (views.albumHeading != null) {
                views.albumHeading.setVisibility(View.VISIBLE);
            }
            if (views.albumLine != null) {
                views.albumLine.setVisibility(View.VISIBLE);
            }
            if (views.albumText != null) {
                views.albumText.setText(trackInfoAlbum);
                views.albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (views.albumHeading != null) {
                views.albumHeading.setVisibility(View.GONE);
            }
            if (views.albumLine != null) {
                views.albumLine.setVisibility(View.GONE);
            }
            if (views.albumText != null) {
                views.albumText.setVisibility(View.GONE);
            }
        }

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (views.yearHeading != null) {
                views.yearHeading.setVisibility(View.VISIBLE);
            }
            if (views.yearLine != null) {
                views.yearLine.setVisibility(View.VISIBLE);
            }
            if (views.yearText != null) {
                views.yearText.setText(trackInfoYear);
                views.yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (views.yearHeading != null) {
                views.yearHeading.setVisibility(View.GONE);
            }
            if (views.yearLine != null) {
                views.yearLine.setVisibility(View.GONE);
            }
            if (views.yearText != null) {
                views.yearText.setVisibility(View.GONE);
            }
        }

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (views.shoutcastHeading != null) {
                views.shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (views.shoutcastLine != null) {
                views.shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (views.shoutcastText != null) {
                views.shoutcastText.setText(trackInfoShoutcast);
                views.shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (views.shoutcastHeading != null) {
                views.shoutcastHeading.setVisibility(View.GONE);
            }
            if (views.shoutcastLine != null) {
                views.shoutcastLine.setVisibility(View.GONE);
            }
            if (views.shoutcastText != null) {
                views.shoutcastText.setVisibility(View.GONE);
            }
        }

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (views.descriptionHeading != null) {
                views.descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (views.descriptionLine != null) {
                views.descriptionLine.setVisibility(View.VISIBLE);
            }
            if (views.descriptionText != null) {
                views.descriptionText.setText(trackInfoDescription);
                views.descriptionText.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after layout; the offset is restored only here,
                // so a dialog without a description starts at the top.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (views.descriptionHeading != null) {
                views.descriptionHeading.setVisibility(View.GONE);
            }
            if (views.descriptionLine != null) {
                views.descriptionLine.setVisibility(View.GONE);
            }
            if (views.descriptionText != null) {
                views.descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Managed dialogs are created once per id until removeDialog discards them. Cancelling the
     * progress dialog cancels a running task and removes the dialog so it is rebuilt next time.
     * The info dialog inflates into trackInfoView, and its OK button and cancel clear
     * showingTrackInfo so it is not restored later.
     */
    @Override protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case GETTING_TRACK_INFO_DIALOG_ID: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            default:
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(dialogId);
        }

        return (dialog);
    }

    /**
     * Runs on each showDialog. The info dialog is filled only while showingTrackInfo is set. The
     * progress dialog starts the lookup: metadata fetch for live streams, asset info for assets,
     * stream info for everything else. With no pending track, for example after recreation, the
     * progress dialog is dismissed.
     */
    @Override protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TrackInfoView trackInfoViewFoo = new TrackInfoView(trackInfoView);

                    setTrackInfoText(trackInfoViewFoo);
                }
            }
            break;

            case GETTING_TRACK_INFO_DIALOG_ID: {
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // Stream metadata is only fetched again when the last attempt at this address did not fail.
                        if (isNewBadHtml(track.uri)) {
                            pendingTrackItem = track;

                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataListener(Audio347127.this, track));
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{track.uri});
                        } else {
                            // A stream whose last fetch failed shows its own title and description
                            // at once.
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = track;

                        final TrackInfoCallback callback = new TrackInfoCallback(Audio347127.this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetTask;
                            try {
                                String file = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "f" and uri
                                // "a.mp3" open the asset "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }

                                AssetFileDescriptor afd = Audio347127.this.getAssets().openFd(file);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                Audio347127.this.trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(Audio347127.this, track));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new DismissTrackInfoDialog(Audio347127.this));
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Posted from onPrepareDialog, so the progress dialog is removed only after that call returns.
     */
    private static final class DismissTrackInfoDialog implements Runnable {

        Audio347127 activity;

        DismissTrackInfoDialog(Audio347127 activity) {
            this.activity = activity;
        }

        public final void run() {
            activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Ties a metadata fetch to this activity and track; a result goes to showTrackInfo, which
     * posts its work to the main thread.
     */
    static final class MetadataListener implements MetadataFetchTask.Listener {

        Audio347127 activity;
        AudioItem item;

        MetadataListener(Audio347127 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void onResult(ShoutcastInfo result) {
            activity.showTrackInfo(item, result);
        }

        // Only codes -3 and -1 keep the uri in lastBadHtml. onResult follows with empty().
        public final void onError(String url, int code) {
            // Any other code leaves lastBadHtml as it was, so the address is fetched again next
            // time.
            switch (code) {
                case -3:
                case -1:
                    activity.lastBadHtml = url;
                    break;
            }
        }
    }
}
