/*
 * Runs a playlist screen that lists audio tracks, drives playback through a bound AudioService and
 * offers per-track actions: setting a ringtone, notification or alarm sound, sharing, showing
 * track details and managing cached downloads. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by the Audio347135_PlaylistManager service. That
 * service hands the list back through a static holder plus a local broadcast, which
 * PlaylistManagerReceiver turns into a new adapter and, when the service has no list or holds this
 * screen's list, the service's list. onStart binds the service and registers the local receivers;
 * onStop saves, unbinds and unregisters them, so service calls must allow for audioService being
 * null. Playback changes return as broadcasts that AudioServiceReceiver applies to the seek bar,
 * title, buttons and blinking time, but only while the service plays this screen's list.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click listener for the transport buttons and the click and context-menu
 * listener for the playlist rows, so every row callback lands in onTrackClick or
 * onCreateTrackContextMenu below.
 */
public class Audio347135
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 is passed to AppConfig.getAppName for the share fallback text.
     */
    int colorIndex = -1;
    /**
     * Holds the menu action waiting on a permission answer: 1 ringtone, 2 notification sound, 3
     * alarm sound. -1 means nothing is pending. It doubles as the runtime permission request code,
     * and it is reset to -1 after every outcome, whether granted, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the row the pending action applies to,
     * as set by requestRingtonePermission and requestWriteSettingsPermission; -1 means none.
     * onRequestPermissionsResult passes it to setAsRingtone as the position argument.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one already
     * shown instead of creating another Toast object.
     */
    private Toast toast = null;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * placeholder text.
     */
    private String statusText;
    /**
     * Both colours are replaced by applyThemeColor, which runs from onCreate and again when the
     * toolbar swatch is ready; highlightColor tints the main controls and dimColor the shuffle and
     * repeat indicators in their inactive state.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected and bindPending when a bind is requested; a new
     * bind starts only when both are false, and onStop clears both after unbinding so the next
     * onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate which context-menu entries and the share action are offered; the same flags
     * are checked again in onContextItemSelected, so an item can only act when its flag is still
     * on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;
    /**
     * Tracks which half of the blink cycle the current-time text is in; the blink runnable flips
     * it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to play automatically, read from the launching intent's "AutoPlayTrack" extra on a fresh
     * start only; -1 means none. It is consumed once, either in onServiceConnected or in
     * refreshPlaylistAdapter, whichever sees both a playlist and a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * The track-info dialog's view and its field texts. They survive recreation through
     * onSaveInstanceState, and onPrepareDialog reads them to fill the dialog's title, artist,
     * album, year, stream and description sections.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it so a recreated activity does not reopen a closed dialog.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched while the progress dialog is up; it is saved as a
     * Parcelable so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoLoader;
    /**
     * The uri of the last live stream whose status fetch failed with code -1 or -3;
     * isDifferentFromLastBad compares against it so a failing stream is not queried again. It is
     * saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean retaining;
    /**
     * Requests that the first track start once both a playlist and the service are available;
     * onCreate sets it false and the two places that consume it clear it after use.
     */
    private boolean startPlaybackOnConnect;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * playlistExpandable marks a playlist that comes from the playlist manager rather than plain
     * resources. needRefreshAction keeps the refresh action in the options menu, and
     * refreshInProgress records a refresh animation that must start once that menu item exists.
     */
    private boolean playlistExpandable;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; the animation helpers check it before touching the item.
     */
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheRef;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private CacheSyncTask infoTask;
    /**
     * Connection for AudioService. On connect it stores the service, redraws the controls, and
     * reconciles the service's playlist with this screen's one before any auto-play request is
     * honoured.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference; the value fetched here may
            // be null, which every later check on audioService allows for.
            Audio347135.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Audio347135.this.serviceBound = true;
            Audio347135.this.refreshPlaybackUi();
            // A service already paused on this screen's list resumes the blinking time, so the
            // paused state is visible straight after binding.
            if (Audio347135.this.audioService != null && Audio347135.this.isPlayingCurrentPlaylist() && Audio347135.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio347135.this.startBlinking();
            }
            if (Audio347135.this.playlist != null && Audio347135.this.audioService != null) {
                Playlist playlist = Audio347135.this.audioService.getPlaylist();
                // A service with an empty or missing list is handed this screen's list. A service
                // with another non-empty list is left alone unless isSamePlaylist says it is this
                // list, in which case the screen adopts the service's instance so both share one
                // current index and state.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio347135.this.playlist.isSamePlaylist(playlist)) {
                        Audio347135.this.playlist = playlist;
                        Audio347135.this.audioService.startIndex = 0;
                        Audio347135.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio347135.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio347135.this.audioService.setPlaylist(Audio347135.this.playlist);
                    Audio347135.this.audioService.startIndex = 0;
                    Audio347135.this.audioService.setAutoStart(false);
                }
                // autoPlayTrack wins over startPlaybackOnConnect; both are cleared after one play
                // so a later reconnect does not restart playback. Example: "AutoPlayTrack" 4 plays
                // row 4, not row 0.
                if (Audio347135.this.autoPlayTrack >= 0) {
                    Audio347135.this.playTrackAt(Audio347135.this.autoPlayTrack);
                    Audio347135.this.autoPlayTrack = -1;
                    Audio347135.this.startPlaybackOnConnect = false;
                } else if (Audio347135.this.startPlaybackOnConnect) {
                    Audio347135.this.playTrackAt(0);
                    Audio347135.this.startPlaybackOnConnect = false;
                }
            }
            Audio347135.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio347135.this.serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On connect it records the service, switches it to
     * "audio_cache.dat" and asks it to load "Audio347135_cache.dat"; on disconnect both cache
     * references are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio347135.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio347135.this.cacheBound = true;
            Audio347135.this.cacheService.switchToFile("audio_cache.dat");
            Audio347135.this.cacheService.requestLoad("Audio347135_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio347135.this.cacheBound = false;
            Audio347135.this.cacheRef = null;
        }
    };
    /**
     * Each tick of the blink timer toggles the current-time text between visible (0) and invisible
     * (4, which keeps its layout space), so a paused track shows a flashing position. Nothing
     * happens until the time view has been found.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio347135.this.currentTimeView != null) {
                TextView textView = Audio347135.this.currentTimeView;
                int visibility = Audio347135.this.blinkVisible ? 0 : 4;
                textView.setVisibility(visibility);
                Audio347135.this.blinkVisible = !Audio347135.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time once and reposts itself one second later only while the
     * service reports playing, so the chain stops on its own when playback pauses or stops.
     */
    private Runnable seekUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio347135.this.audioService != null) {
                if (Audio347135.this.seekBar != null) {
                    int position = Audio347135.this.audioService.getPosition();
                    // A position of -1 means the service has no position yet; the time text then
                    // shows "0:00" instead of a formatted value.
                    if (position != -1) {
                        Audio347135.this.seekBar.setProgress(position);
                        Audio347135.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio347135.this.seekBar.setProgress(position);
                        Audio347135.this.setCurrentTimeText("0:00");
                    }
                    if (Audio347135.this.audioService.isPlaying()) {
                        Audio347135.this.seekBar.postDelayed(Audio347135.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Examples: title "Song", artist "A", album "B", year
     * "1999" gives "Song (A, B, 1999)". Album "B" with year "1999" gives "Song (B, 1999)". Year
     * "1999" alone gives "Song (1999)". Without a title, the URI alone is used. With neither, the
     * result is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Title is known to be non-empty here, so a shareable item always gives the title,
                // one space and the uri; a non-shareable item gives the title alone. Example:
                // "Song (A)" for a shareable item becomes "Song (A) " followed by its uri.
                text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The text is wrapped in the listening_to string; an empty result stays empty so share
        // callers can fall back to the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound, after the write-settings check. It records the pending
     * action and row, then either asks for storage permission or acts at once; the answer to an
     * asynchronous request comes back in onRequestPermissionsResult with the same request code.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        // checkSelfPermission returns 0 when the permission is already granted, so this branch
        // runs only when it is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale is due, an explanation dialog comes first and the
            // system request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is -1 for the positive button and -2 for the negative one. Only OK
                        // requests the permission; any other button clears the pending fields so a
                        // later answer cannot act on a stale row.
                        switch (which) {
                            case -2: {
                                Audio347135.this.pendingRequestCode = -1;
                                Audio347135.this.pendingRingtoneType = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio347135.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio347135.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio347135.this.pendingRequestCode = -1;
                                Audio347135.this.pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio347135.this.pendingRequestCode = -1;
                        Audio347135.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // Direct request without a rationale; the pending fields stay set so
            // onRequestPermissionsResult can find the row.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to the ringtone types setAsRingtone expects: 1 to 1, 2 to 2 and 3 to
        // 4, matching the ringtone, notification and alarm labels in getRingtoneTypeLabel. Any
        // other code does nothing.
        switch (requestCode) {
            case 1: {
                this.setAsRingtone(position, 1);
                break;
            }
            case 2: {
                this.setAsRingtone(position, 2);
                break;
            }
            case 3: {
                this.setAsRingtone(position, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Fills the dialog fields for a live stream. The comparison uses the reference returned by
     * ShoutcastInfo.empty(), so only that object means no stream data. Artist, album and year are
     * emptied so their rows are hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo result) {
        String shoutcastText;
        if (result != null && result != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: an item titled "Radio" whose stream reports song "Tune" gets the title
            // "Radio", two line separators, then "Tune"; an empty song title leaves just "Radio".
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + separator + separator + result.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the metadata task's result callback. The loader fields are cleared at once,
     * while the dialog work is posted to the handler, so the progress dialog (id 3) is removed
     * before the info dialog (id 2) is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
        this.trackInfoLoader = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio347135.this.removeDialog(3);
                    Audio347135.this.fillTrackInfo(audioItem, result);
                    // Scroll is reset to the top because this is fresh content; only a restored
                    // dialog reuses a saved scroll position.
                    Audio347135.this.trackInfoScrollY = 0;
                    Audio347135.this.showingTrackInfo = true;
                    Audio347135.this.showDialog(2);
                    Audio347135.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL redraws the plain shuffle icon in the dim colour. SHUFFLE keeps the current icon
     * and tints it with the highlight colour. Any other value gets the plain icon, dimmed. Nothing
     * happens before the indicator exists.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.dimColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.highlightColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, redraws the
     * indicator and persists the choice under "PLAYLIST_MODE" so getShuffleMode returns it next
     * time. A null or empty message skips the toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles this list at once; switching back to SEQUENTIAL
                // only changes the mode field.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when it is not in this screen's order, so
            // a shared list is shuffled once rather than twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after reads the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon highlighted, and ALL_TRACKS
     * the repeat icon ending in the highlight tint; other values fall back to the dimmed repeat
     * icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.dimColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.highlightColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.highlightColor;
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the new mode first, then this screen's list. The indicator is redrawn and
     * the mode is persisted under "REPEAT_MODE", which getRepeatMode and the options menu read
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; dismissing
     * the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this screen's
     * list; otherwise the play button shows. Exactly one of the two is visible, and visibility 8
     * removes the hidden one from the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks it on disk; with
     * no cache service or an empty name the answer is false.
     */
    private boolean isFileCached(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null uri other than the last failed one; a null uri gives false, so no
     * fetch starts for it.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not change system settings. OK opens the
     * system page that grants that right for this package, with request code 50, and
     * onActivityResult continues from there; cancel or the negative button clears the pending
     * fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2: {
                        Audio347135.this.pendingRequestCode = -1;
                        Audio347135.this.pendingRingtoneType = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.norbefen.djdangdut"));
                        Audio347135.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio347135.this.pendingRequestCode = -1;
                        Audio347135.this.pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio347135.this.pendingRequestCode = -1;
                Audio347135.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's place in it. If the
     * service holds some other playlist that isSamePlaylist does not match, the service is left
     * untouched. Example: the service's current index is 3 but its current item is not at 3; the
     * item is found at index 5 of the new list, so the new list's current index becomes 5.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareForMerge();
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item
                    // being played; otherwise the item is searched for in the new list, first as
                    // an item and then by uri.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // Copying the service's state keeps the list's playback state, which
                // savePlaybackState persists, in line with the service.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was supplied, so the toolbar theme's text colour is used; if the
     * theme attribute is missing, the previous highlight colour stays. The dim colour is then
     * derived from the highlight through the same theme, or equals it when there is none. Main
     * controls and times take the highlight colour and the two mode indicators the dim one.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeResId));
                this.highlightColor = color;
            }
        } else {
            this.highlightColor = color;
        }
        this.dimColor = this.highlightColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.dimColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, themeResId), this.highlightColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.highlightColor);
        }
        TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.highlightColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.highlightColor);
        }
    }

    /**
     * Checks run in order and each failure shows a long toast: external storage must be mounted, a
     * playlist must exist, the position must hold an item, the item must not be a live stream, and
     * a ringtone (type 1) needs telephony. Passing all of them starts SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), 1).show();
                        return;
                    }
                    // Notification and alarm sounds (types 2 and 4) are allowed without telephony;
                    // only the ringtone is refused there.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), 1).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays the row at index. The local list's current index is set even when the adapter has no
     * item there. The service is handed the whole list and asked to play that index. If it is not
     * bound yet, the same intent is used to bind and the UI refresh waits for onServiceConnected;
     * otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi look it up again and replace
            // the title with the service's now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only types 1, 2 and 4 have labels (ringtone, notification sound, alarm sound); any other
     * value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1: {
                    labelResId = R.string.ringtone;
                    break;
                }
                case 2: {
                    labelResId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        } else {
            labelResId = R.string.alarm_sound;
        }
        return this.getString(labelResId);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and restored
     * across recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. A preset list
     * carrying the path, source, modes and this class's name as id is parked in the manager's
     * static slot first, so the manager starts from these settings. The result is saved to
     * "Audio347135_playlist.json" and announced by PLAYLIST_EXPANDED; the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norbefen.djdangdut.Audio347135.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio347135_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio347135/playlist_795908_547916_347135";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audio347135_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347135_track_files);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347135_track_titles);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347135_track_descriptions);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347135_track_types);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347135_playlist.json");
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps the list. It then scrolls to the row
     * stored under "listIndex" in this activity's preferences, 0 when absent. Finally it honours a
     * pending auto-play once both a playlist and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed for its context and as the row click and context-menu
            // listener it implements.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio347135));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // Example: the service is paused on this same list, so the auto-play row is not
                // started and the paused track keeps its place; the request is still cleared.
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist, so a
                // paused track of this same list is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without any pending start request there is nothing more to do, and
                // startPlaybackOnConnect is left as it is.
                if (!this.startPlaybackOnConnect) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.startPlaybackOnConnect = false;
        }
    }

    /**
     * Named file shared by every activity that opens it, unlike getPreferences(0) used for the
     * scroll position, which belongs to this activity alone.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.norbefen.djdangdut.AudioActivity", 0);
    }

    /**
     * The stored name is mapped back with valueOf, defaulting to OFF when nothing is stored; a
     * stored name that matches no constant makes valueOf throw. The playlist and service fallbacks
     * are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with key "PLAYLIST_MODE" and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row for refreshPlaylistAdapter, using 0 when no row is fully
     * visible (-1). When a playlist exists it also saves its playback state name and current
     * index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The gate for most playback UI: true only when the service is bound and isSamePlaylist says
     * it holds this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 changing system sounds needs the write-settings right, which
     * Settings.System.canWrite reports; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 means the device has no phone radio. If no TelephonyManager is returned, the
     * device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows the progress animation.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not created yet; start once the options menu exists.
            pending = true;
        }
        this.refreshInProgress = pending;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The flag is cleared even when the menu item is missing, so a later onCreateOptionsMenu does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Redraws every playback control from the service. The seek bar is looked up again on each
     * call, since onStop drops it. When the service does not hold this list, the controls are
     * disabled and zeroed, the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A title already set from a now-playing broadcast is kept; the service text
                    // is used only when the view was dropped, nothing was set yet, or the
                    // placeholder is showing.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows as "0:00".
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second updater chain only when the service is actually
                        // playing.
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the updater and by
                        // broadcasts, so only a drag by the user seeks. A drag while another list
                        // plays still moves the time text but does not seek.
                        if (fromUser && Audio347135.this.audioService != null) {
                            if (Audio347135.this.isPlayingCurrentPlaylist()) {
                                Audio347135.this.audioService.seekTo(progress);
                            }
                            Audio347135.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list travels to the manager through its static holder, set before the SAVE intent is
     * sent; PLAYLIST_SAVED or an ERROR broadcast reports the outcome.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norbefen.djdangdut.Audio347135.PlaylistManager.action.SAVE", null, this, Audio347135_PlaylistManager.class);
        intent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347135_playlist.json");
        Audio347135_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Blinking is stopped only once the time view is known, and the view is then forced visible so
     * it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Both indicators are redrawn from the persisted modes rather than from the playlist fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio347135.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the row position and its group id selects the action that
     * onContextItemSelected runs: 6 track info, 1 ringtone (only with telephony), 2 notification
     * sound, 3 alarm sound, 4 share. Nothing is added for an invalid row, and track info is
     * offered only when the row holds an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio347135_activity_title);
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used for the system write-settings page. If the right was granted
        // and an action is pending, the flow continues to the storage permission step; otherwise
        // the pending fields are cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the two mode indicators. Play, pause and stop do nothing
     * while the service is unbound. Previous and next go to the service only while it holds this
     * list; otherwise they just move this list's current row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is handed this screen's list before the play intent, so pressing
                    // play switches the service away from any other list. The index is this list's
                    // current row, or 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio347135.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        // Without playback on this list, only the highlighted row moves, and the
                        // rows are redrawn to show it.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between the two shuffle modes using the persisted value, with a
                    // toast saying which one is now on.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, each
                    // step with its toast.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches the context menu built in onCreateTrackContextMenu and also groups 11 to 19,
     * which act on cache and playback for the row in the item id. Every group handled here returns
     * true; an item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int handled = 0;
                menuGroups:
                switch (groupId) {
                    case 1: {
                        // If the app may already change system settings, the storage permission
                        // step runs at once; otherwise the write-settings dialog comes first and
                        // onActivityResult resumes from there.
                        if (this.showRingtoneMenu) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.showNotificationMenu) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.showAlarmMenu) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.showShareMenu) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = this.buildNowPlayingText(audioItem);
                                    // When buildNowPlayingText gives nothing, the share text names
                                    // the app instead.
                                    String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppConfig.getAppName(this, this.colorIndex)) : text;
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
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    // Group 11 downloads a remote, non-live track and plays it
                                    // when done. A PendingIntent to AudioService carries the row,
                                    // playlist id, manager prefix, title and a second
                                    // PendingIntent that loads "Audio347135_playlist.json".
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // PendingIntents that differ only in extras are matched by
                                        // action, data, component and request code, so codes taken
                                        // from IdGenerator.next() keep each request apart when the
                                        // values differ.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.norbefen.djdangdut.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.norbefen.djdangdut.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio347135_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.norbefen.djdangdut.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio347135_PlaylistManager.createLoadIntent(this, "Audio347135_playlist.json");
                                        playIntent.putExtra("com.norbefen.djdangdut.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            if (this.cacheService != null) {
                                                // With a bound cache service the download starts
                                                // directly; otherwise a DOWNLOAD intent carries the
                                                // uri, AUTOPLAY true and the pending play intent.
                                                this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            // Group 12 only downloads: directly when the cache
                                            // service is bound, otherwise through a DOWNLOAD
                                            // intent with AUTOPLAY false.
                                            this.cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.norbefen.djdangdut.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 13: {
                                // Group 13 cancels a running download and needs the bound cache
                                // service; without it nothing happens.
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 14:
                            case 15: {
                                // Groups 14 and 15 both play the row.
                                this.playTrackAt(itemId);
                                break;
                            }
                            case 16: {
                                // Pause (16) and stop (17) act only when the row is the current
                                // track of the list the service holds; for any other row nothing
                                // happens.
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    // Group 18 restarts from zero. The current track of this list
                                    // seeks to 0 and its stored progress is reset; any other row
                                    // only has its stored progress reset, which needs the cache
                                    // service. Rows are redrawn when something changed.
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        handled = 1;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        handled = 1;
                                    }
                                    if (handled != 0) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            // Group 19 deletes the cached copy, directly or,
                                            // without a bound cache service, through a DELETE
                                            // intent.
                                            this.cacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.norbefen.djdangdut.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.norbefen.djdangdut.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        Audio347135.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Group 6 opens the progress dialog; onPrepareDialog for id 3 starts fetching
                // details of the item stored in gettingTrackInfo.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.gettingTrackInfo = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio347135_activity_title);
        // The controls layout is inflated into the stub; an inflated id of -1 lets the inflated
        // root keep the id from its own layout. If nothing is inflated the stub is hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Buttons are looked up once here and wired to onClick; missing ones are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (bundle != null) {
            // The restore keys match those written in onSaveInstanceState, so renaming one side
            // breaks the restore.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            // An info request still in progress counts as restoring track info, which changes the
            // load age chosen below.
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so recreation does not replay the
        // auto-play request.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackOnConnect = false;
        // When no load is already running, an expandable playlist is loaded from
        // "Audio347135_playlist.json" by the manager and arrives by broadcast. A plain playlist is
        // built from the resource arrays right here and shown at once.
        if (!Audio347135_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio347135_track_types, R.array.Audio347135_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist younger than one day is reused unless track info is being restored.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.norbefen.djdangdut.Audio347135.PlaylistManager.action.LOAD", null, this, Audio347135_PlaylistManager.class);
                loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.FILENAME", "Audio347135_playlist.json");
                loadIntent.putExtra("com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio347135/playlist_795908_547916_347135";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio347135_track_files, R.array.Audio347135_track_titles, R.array.Audio347135_track_descriptions, R.array.Audio347135_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.playlistId = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // A load or expansion is already running, for example after recreation, so its
            // broadcast will deliver the list. Only the menu flags are set on a fresh start, and
            // the refresh animation resumes if the manager is still expanding.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio347135_track_types, R.array.Audio347135_track_files);
            }
            if (Audio347135_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track details; trackInfoView is replaced each time the dialog is created, and
     * OK or cancel clear showingTrackInfo. Dialog 3 is the indeterminate progress dialog;
     * cancelling it stops the running fetch and forgets the item, but only while a loader exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio347135.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio347135.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio347135.this.trackInfoLoader != null) {
                            Audio347135.this.trackInfoLoader.cancel(true);
                            Audio347135.this.trackInfoLoader = null;
                            Audio347135.this.gettingTrackInfo = null;
                            Audio347135.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show-as-action value 2 keeps the share item always in the toolbar with its icon; when
        // sharing is off the item is removed.
        if (this.showShareButton) {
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
        // The refresh item exists only for manager-built playlists. A refresh requested before the
        // menu existed starts its animation now that the item is found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * The fetch is cancelled and the service reference dropped so no callback or later call
     * reaches a destroyed activity through them; the blink timer is stopped too.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        this.blinkController.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = 1;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so
                // refreshPlaylistAdapter can return to it afterwards.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio347135.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items act only when a playlist exists; otherwise the superclass
                // decides.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.share: {
                String text = "";
                // With a track in the service, the share text is its now-playing text, unless
                // empty or the placeholder, plus the uri when shareable. Otherwise the local
                // list's current row is described, and with nothing at all the app name is shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppConfig.getAppName(this, this.colorIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items apply the mode but report unhandled, so the result of the
                // superclass is returned for them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and last track even if the process is ended while in
        // the background.
        this.savePlaybackState();
        this.retaining = false;
    }

    /**
     * Dialog 2 is filled from the track-info fields each time it is shown. Dialog 3 starts the
     * fetch for gettingTrackInfo, so a dialog restored after recreation restarts the request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description each have a heading, a divider line
                // and a text; each set is shown only when its text is non-empty and otherwise
                // removed with visibility 8.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // layout, when the text has a height; the offset is restored only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio347135.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                // Live streams have their server status fetched unless the uri failed before, in
                // which case the dialog opens at once with just the item's own title and
                // description.
                if (audioItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        MetadataFetchTask fetcher = new MetadataFetchTask(new MetadataFetchTask.Listener(){

                            @Override
                            public void onResult(ShoutcastInfo result) {
                                Audio347135.this.showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -1 and -3 keep the uri, so its status is not asked for again.
                                if (code == -1 || code == -3) {
                                    Audio347135.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.trackInfoLoader = fetcher;
                        fetcher.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                // Callback shared by the asset and stream readers: it clears the loader state,
                // then on the handler swaps the progress dialog for the info dialog, using the
                // item's own title when none is read.
                TrackInfoListener callback = new TrackInfoListener(){

                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        Audio347135.this.trackInfoLoader = null;
                        Audio347135.this.gettingTrackInfo = null;
                        if (Audio347135.this.handler != null) {
                            Audio347135.this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio347135.this.removeDialog(3);
                                    Audio347135.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio347135.this.trackInfoAlbum = album;
                                    Audio347135.this.trackInfoArtist = artist;
                                    Audio347135.this.trackInfoYear = year;
                                    Audio347135.this.trackInfoShoutcast = "";
                                    Audio347135.this.trackInfoDescription = audioItem.description;
                                    Audio347135.this.trackInfoScrollY = 0;
                                    Audio347135.this.showingTrackInfo = true;
                                    Audio347135.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Tracks bundled as assets are read through a file descriptor, so the asset path
                // must include the playlist folder.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTrackInfoTask = new AssetInfoTask(callback);
                    this.trackInfoLoader = assetTrackInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                        // empty folder, or no playlist yet, leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.trackInfoLoader = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio347135.this.removeDialog(3);
                                    Audio347135.this.fillTrackInfo(audioItem, ShoutcastInfo.empty());
                                    Audio347135.this.trackInfoScrollY = 0;
                                    Audio347135.this.showingTrackInfo = true;
                                    Audio347135.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other tracks have their details read from the uri.
                StreamInfoTask localTrackInfoTask = new StreamInfoTask(callback);
                this.trackInfoLoader = localTrackInfoTask;
                localTrackInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is simply removed.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio347135.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the menu entries that match the persisted modes each time the menu is shown, so
        // they track changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array counts as denied. On a grant, request codes 1, 2 and 3 set
                // types 1, 2 and 4 on the stored row.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared for every request code, including ones passed to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume on restart only for manager-built playlists.
        if (this.playlistExpandable) {
            AdManager.resumeAds();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates AudioService if needed; the START action and player type 0 go
        // along with the bind intent. Until onServiceConnected runs, audioService is whatever this
        // instance held before, which is null on a first start.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.norbefen.djdangdut.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so they hear only broadcasts from within
        // this app process; the null checks stop a second registration of the same receiver.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norbefen.djdangdut.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norbefen.djdangdut.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norbefen.djdangdut.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norbefen.djdangdut.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norbefen.djdangdut.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Draws the controls now from whatever service is known; onServiceConnected redraws them
        // once the bind completes.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-built list is written back on every stop unless a save is already running.
        if (this.playlistExpandable && !Audio347135_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        // A bound or pending connection is unbound. bindPending is cleared here so the next onStart
        // binds again.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again after restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' colour unchanged; the foreground goes to
        // applyThemeColor, where -1 means the toolbar theme colour.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it is registered in onStart
     * and removed in onStop.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norbefen.djdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norbefen.djdangdut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's list
     * with the persisted modes, merge it with the service and redraw. LOADED also saves the list
     * and refreshes the controls, while EXPANDED stops the refresh animation. NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            int assignToService = 1;
            if (loaded) {
                // Computed before this.playlist is replaced below, so isSamePlaylist compares the
                // service's list with the one shown until now. The service gets the new list only
                // if it has no playlist or was playing this screen's old one. Another screen's
                // playback is never taken over.
                if (Audio347135.this.audioService == null || Audio347135.this.audioService.getPlaylist() != null && !Audio347135.this.audioService.getPlaylist().isSamePlaylist(Audio347135.this.playlist)) {
                    assignToService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio347135.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio347135.this.getShuffleMode();
                Playlist loadedPlaylist = Audio347135_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio347135.this.playlist = loadedPlaylist;
                    Audio347135.this.playlist.repeatMode = repeatMode;
                    Audio347135.this.playlist.shuffleMode = shuffleMode;
                    Audio347135.this.mergePlaylist(Audio347135.this.playlist);
                    Audio347135.this.refreshPlaylistAdapter();
                    Audio347135.this.updateModeIndicators();
                    // The adopted list, now carrying the persisted modes and merged playback
                    // state, is written back to the playlist file.
                    Audio347135.this.savePlaylist();
                    if (assignToService != 0) {
                        // assignToService stays 1 only when audioService was non-null at the check
                        // above, so this call has a service.
                        Audio347135.this.audioService.setPlaylist(Audio347135.this.playlist);
                        Audio347135.this.audioService.startIndex = 0;
                    }
                    Audio347135.this.refreshPlaybackUi();
                    // A service paused on this list makes the time blink, as on a fresh bind.
                    if (Audio347135.this.audioService != null && Audio347135.this.isPlayingCurrentPlaylist() && Audio347135.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio347135.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reports that no list was loaded, so a fresh expansion starts and its
                // result returns as PLAYLIST_EXPANDED.
                Audio347135.this.expandPlaylist();
                return;
            }
            if ("com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio347135.this.audioService == null || Audio347135.this.audioService.getPlaylist() != null && !Audio347135.this.audioService.getPlaylist().isSamePlaylist(Audio347135.this.playlist)) {
                    assignToService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio347135.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio347135.this.getShuffleMode();
                Playlist loadedPlaylist = Audio347135_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio347135.this.playlist = loadedPlaylist;
                    Audio347135.this.playlist.repeatMode = repeatMode;
                    Audio347135.this.playlist.shuffleMode = shuffleMode;
                    Audio347135.this.mergePlaylist(Audio347135.this.playlist);
                    Audio347135.this.refreshPlaylistAdapter();
                    Audio347135.this.updateModeIndicators();
                    if (assignToService != 0) {
                        Audio347135.this.audioService.setPlaylist(Audio347135.this.playlist);
                        Audio347135.this.audioService.startIndex = 0;
                    }
                }
                Audio347135.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the status extra must name a
            // PlaylistStatus or valueOf throws; only ERROR_EXPANDING changes the screen.
            if (!"com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.norbefen.djdangdut.Audio347135.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norbefen.djdangdut.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio347135.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Every broadcast is ignored while the
     * service holds another screen's list, so a different playlist's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio347135.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                intent.getIntExtra("com.norbefen.djdangdut.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown value makes
                // valueOf throw. Preparing shows the new title with zeroed time, Playing redraws
                // everything, Paused starts blinking and Stopped clears the time and any real
                // title.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio347135.this.audioService != null) {
                            Audio347135.this.setTrackTitle(Audio347135.this.audioService.getNowPlayingText());
                        }
                        Audio347135.this.updatePlayPauseButtons(true);
                        Audio347135.this.stopBlinking();
                        if (Audio347135.this.seekBar != null) {
                            Audio347135.this.seekBar.setProgress(0);
                        }
                        Audio347135.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio347135.this.resetSeekBar();
                        Audio347135.this.updatePlayPauseButtons(false);
                        Audio347135.this.stopBlinking();
                        if (Audio347135.this.statusText != null && !Audio347135.this.statusText.equals(Audio347135.this.getString(R.string.no_track))) {
                            Audio347135.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio347135.this.refreshPlaybackUi();
                        Audio347135.this.updatePlayPauseButtons(true);
                        Audio347135.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio347135.this.updatePlayPauseButtons(false);
                        Audio347135.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change so the highlighted playing row
                // follows the service.
                RecyclerView.Adapter adapter = Audio347135.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.norbefen.djdangdut.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio347135.this.seekBar != null) {
                    // The extra defaults to 0, which moves the bar and time back to the start.
                    int position = intent.getIntExtra("com.norbefen.djdangdut.extra.SEEK_POSITION", 0);
                    Audio347135.this.seekBar.setProgress(position);
                    Audio347135.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.norbefen.djdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.norbefen.djdangdut.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While stopped with a real title on
                // screen, a new text blanks the title instead, matching the Stopped handling.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio347135.this.audioService != null && Audio347135.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio347135.this.statusText != null && !Audio347135.this.statusText.equals(Audio347135.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio347135.this.getString(R.string.no_track);
                }
                Audio347135.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action here; an ERROR shows its message in the title line
            // when one is supplied.
            if (!"com.norbefen.djdangdut.broadcast.TRACK_CHANGED".equals(action) && "com.norbefen.djdangdut.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norbefen.djdangdut.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio347135.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-item records in line with the files on disk and with the
     * service's playback, then redraws the rows when anything changed. The background pass stops
     * early when the task is cancelled.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio347135 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // The cache flags are read once per pass, not per item.
                boolean canReadCache = CachePreferences.isCacheEnabled();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Off this list, AudioItem.empty() is the item compared against, and
                    // isCurrentItem is further guarded by isCurrentPlaylist below.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            // Only items the cache service has a record for are reconciled. A
                            // cached flag with no readable file, or with cache reading off, is
                            // turned off. A DOWNLOADED item whose file exists gains the flag, and
                            // one whose file is gone drops back to NONE.
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(canReadCache && this.activity.isFileCached(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadCache && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading only when
                                // auto-download is on.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the item is
                            // skipped without a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the flag-versus-file checks run; download
                    // and playback states are left as they are.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (canReadCache && this.activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only for a task that was not cancelled and actually changed
            // something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
