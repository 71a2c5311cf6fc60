package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service untuk load, expand, dan simpan playlist di thread worker
public class Audio347130_PlaylistManager extends IntentService {

    // Nama action yang ditangani service ini
    static final String ACTION_LOAD = "com.norbefen.djdangdut.Audio347130.PlaylistManager.action.LOAD";
    /**
     * Handled in onHandleIntent, which runs queued intents one at a time on the worker thread.
     */
    static final String ACTION_EXPAND = "com.norbefen.djdangdut.Audio347130.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.norbefen.djdangdut.Audio347130.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand on the main thread, before queuing; onHandleIntent does nothing
     * with it.
     */
    static final String ACTION_CANCEL = "com.norbefen.djdangdut.Audio347130.PlaylistManager.action.CANCEL";

    // Nama extra di dalam intent
    static final String EXTRA_FILENAME = "com.norbefen.djdangdut.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the age check off; if the extra is absent, onHandleIntent uses
     * one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.norbefen.djdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(); read it back with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.norbefen.djdangdut.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.norbefen.djdangdut.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four *_RES_ID extras are string-array resource ids; the default 0 is no valid resource
     * id, and getStringArray throws Resources.NotFoundException for it, so all four must be
     * supplied.
     */
    static final String EXTRA_FILES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.norbefen.djdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used only by EXPAND, and dropped when EXTRA_FILENAME is "".
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norbefen.djdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Komponen-komponen yang diperlukan untuk melakukan task
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker; a cancel reaches only the instance stored at
     * that moment.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set in onCreate, which runs before any onHandleIntent; every broadcast path dereferences it.
     */
    private LocalBroadcastManager broadcastManager = null;

    // jejak status terkini dari task
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Pertanda bila komponen ini dibatalkan
    private volatile boolean cancelled;

    /**
     * The system creates services through this public no-arg constructor; the name passed to super
     * names the worker thread.
     */
    public Audio347130_PlaylistManager() {

        // Super: set nama thread worker
        super("Audio347130_PlaylistManager");
    }

    // Bikin Intent untuk melakukan task load menggunakan komponen ini
    static Intent createLoadIntent(Context ctx, String filename) {
        // Bikin intent untuk task load playlist
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio347130_PlaylistManager.class);

        // Masukkan nama file ke data yang akan diproses
        intent.putExtra(EXTRA_FILENAME, filename);
	    // Usia maksimum 0 berarti tanpa batas usia
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));

        // Return intent
        return intent;
    }

    // Load playlist yang diminta
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Bikin loader baru dan simpan di instance variable utk cancellation (pembatalan)
        playlistLoader = new Playlist.PlaylistLoader();

        // Bila playlist loader dibikin
        if (playlistLoader != null) {
            // Deklarasi objek playlist disini agar masih bisa di-return setelah blok try
            Playlist playlist = null;

            // Tangkap setiap error IO yang di-throw
            try {
                // Catat waktu saat ini untuk periksa usianya
                long timeNow = System.currentTimeMillis();

                // Buka playlist
                playlistLoader.load(this, filename);

                // Periksa bila loading tidak dibatalkan dan tidak gagal
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Hitung usia file
                    long ageMillis = timeNow - playlistLoader.timestamp;

                    // Bila terlalu tua, set status ke STALE; namun
                    // ini TIDAK dianggap sebagai error...
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // STALE leaves playlist null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                        // with this status. A negative age (modified time in the future) also
                        // counts. Example: maxAgeMillis 86,400,000 (one day) and a file modified
                        // 25 hours ago gives age 90,000,000, which is stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Coba dapatkan playlist dari loader
                        playlist = playlistLoader.getPlaylist(this);

                        // Set status menjadi sudah di-load secara fresh
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Serahkan playlist yang baru diload ke AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Set statusnya ke NOT_FOUND; namun ini TIDAK dianggap sebagai error...
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Cetak error (debug saja)
                ioe.printStackTrace();

                // Loading gagal, jadi atur statusnya ke ERROR_LOADING
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // Return playlist...null jika gagal
            return playlist;
        }

        return null;
    }


    // Prefix untuk nama action dan broadcast dari service ini
    public static String getActionPrefix() {
        // The trailing dot lets callers append "broadcast.X"; setStatus and getStatus strip it to
        // name the SharedPreferences file.
        return "com.norbefen.djdangdut.Audio347130.PlaylistManager.";
    }

    // Setter utk playlist saat ini
    static void setCurrentPlaylist(Playlist playlist) {
        // Simpan playlist untuk pemrosesan
        currentPlaylist = playlist;
    }

    // Simpan playlist ke file
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false only on the success path, which returns early.
        boolean errorSaving = false;

        // Periksa validasi parameter
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Atur status sekarang jadi melakukan penyimpanan
            setStatus(PlaylistStatus.SAVING);

            // Katakan ke loader untuk simpan playlist baru ini
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            // Bila playlist loader dibikin
            if (playlistLoader != null) {
                // Tangkap setiap error IO yang di-throw
                try {
                    // Simpan playlist ke file
                    playlistLoader.save(this, filename);

                    // Berhasil menyimpan playlist, set status dan kirim broadcast
                    setStatus(PlaylistStatus.SAVED);

                    // Bikin intent baru utk broadcast
                    Intent intent = new Intent();

                    // Bikin filter playlist_saved
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    // Every category on the intent must appear in a receiver's IntentFilter, so
                    // listeners must add CATEGORY_DEFAULT to match.
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // Masukkan nama file ke field EXTRA_FILENAME-nya
                    intent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcast ke listener yang sudah registrasi
                    broadcastManager.sendBroadcast(intent);

                    // Exit dari method di sini
                    return;
                } catch (IOException ioe) {
                    // Catat error (debug saja)
                    ioe.printStackTrace();

                    // Tandai bahwa terjadi error untuk saving
                    errorSaving = true;
                }
            } else {
                // Tanpa loader tidak ada yang disimpan
                return;
            }
        } else {
            // Tandai bahwa terjadi error saving
            errorSaving = true;
        }

        // Bila terjadi error saving atau parameter tidak valid
        if (errorSaving) {
            // Error saving, set status dan broadcast bahwa error
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null or "" here; broadcastError adds it only when non-null.
            broadcastError(filename, null);
        }
    }

    // Set statusnya dan simpan di dalam SharedPreferences sehingga bisa diperiksa lewat method statis
    private void setStatus(PlaylistStatus status) {
        // Set statusnya
        this.status = status;

        // Dapatkan SharedPreferences untuk bisa nyimpan statusnya
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        // Bila prefs-nya bisa didapatkan
        if (sp != null) {
            // Minta SharedPreferences.Editor
            SharedPreferences.Editor editor = sp.edit();

            // Bila ada editor diperoleh
            if (editor != null) {
                // Simpan statusnya
                editor.putString("STATUS", status.name());

                // Commit perubahannya
                editor.commit();
            }
        }
    }

    // Broadcast error lokal dengan status saat ini dan, bila diketahui,
    // nama file dan/atau id playlist
    private void broadcastError(String filename, String playlistId) {
        // Bikin intent baru
        Intent intent = new Intent();

        // Bikin filter untuk broadcast error
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        // Same category rule as the PLAYLIST_SAVED broadcast.
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        // Masukkan nama status saat ini
        intent.putExtra(EXTRA_STATUS, status.name());

        // Masukkan nama file dan/atau playlist ID bila ada data
        if (filename != null) {
            // Either extra may be absent; receivers must handle both missing.
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast error untuk listener yang sudah registrasi
        broadcastManager.sendBroadcast(intent);
    }

    // Return true bila saat ini sedang melakukan expanding
    static boolean isExpanding(ContextWrapper ctx) {
        // Dapatkan status saat ini
        PlaylistStatus status = getStatus(ctx);

        // Return status
        return status == PlaylistStatus.EXPANDING;
    }

    // Return playlist saat ini
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives a destroyed service instance; EXPAND and SAVE read it as their
        // input.
        return currentPlaylist;
    }

    // Return true bila saat ini sedang melakukan loading
    static boolean isLoading(ContextWrapper ctx) {
        // Dapatkan status saat ini
        PlaylistStatus status = getStatus(ctx);

        // Return status
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Return true bila saat ini sedang melakukan saving
    static boolean isSaving(ContextWrapper ctx) {
        // Dapatkan status saat ini
        PlaylistStatus status = getStatus(ctx);

        // Return status
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Return status saat ini dari service
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        // Set status unknown
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Dapatkan SharedPreferences untuk bisa dapatkan statusnya
        SharedPreferences sp = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        // Bila prefs-nya bisa didapatkan
        if (sp != null) {
            // Bila STATUS-nya ada
            if (sp.contains("STATUS")) {
                // Dapatkan status
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        // UNKNOWN when no status has been written yet.
        return result;
    }

    // Override buat dapatkan broadcast manager yang dipakai di onHandleIntent
    @Override
    public void onCreate() {
        // Super: pastikan didefinisikan dulu untuk IntentService
        super.onCreate();

        // Dapatkan broadcast manager yang dipakai di onHandleIntent
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Override untuk membatalkan loader dan expander yang masih berjalan
    @Override
    public void onDestroy() {
        // Bila status bukan SAVING dan loader masih berjalan, batalkan loader
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            // Set loader ke dibatalkan
            playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        // Bila expander ada dan sedang berlangsung, batalkan expander
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // The loader above is left alone while SAVING, so a running save can finish; the
            // expander is cancelled in any status.
            playlistExpander.cancel();
        }

        // Lakukan selebihnya
        super.onDestroy();
    }

    // Tangani aksi dalam thread worker, one-at-a-time
    @Override
    protected void onHandleIntent(Intent intent) {
        // Hasil playlist dari task load atau expand
        Playlist playlist = null;

        // Intent tidak boleh null
        if (null != intent) {
            // Tangkap aksinya
            final String action = intent.getAction();

            // Periksa bila perlu maka lakukan task load untuk membuka playlist
            if (ACTION_LOAD.equals(action)) {
                // Set status ke LOADING
                setStatus(PlaylistStatus.LOADING);

                // Dapatkan info extra playlist dari intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0, so its intents skip the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);

                // Filename tidak boleh null dan tidak ""
                if (filename == null || "".equals(filename)) {
                    // Set status ke error_loading dan broadcast error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here; the error broadcast then has no EXTRA_FILENAME.
                    broadcastError(filename, null);
                } else {
                    // Load playlist disini...null bila tidak berhasil
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Bila service, loader atau expander dibatalkan
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Set status ke CANCELLED_LOADING dan broadcast error (termasuk nama file)
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation takes priority even when a playlist was loaded;
                        // currentPlaylist is then not updated.
                        broadcastError(filename, null);
                    } else {
                        // Bila playlist tidak-null
                        if (playlist != null) {
                            // Bikin intent baru tuk broadcast
                            Intent outIntent = new Intent();

                            // Bikin filter playlist loaded
                            outIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            // Same category rule as the PLAYLIST_SAVED broadcast.
                            outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Set playlist terkini ke nilai hasil
                            setCurrentPlaylist(playlist);

                            // Masukkan nama file ke field EXTRA_FILENAME-nya
                            outIntent.putExtra(EXTRA_FILENAME, filename);

                            // Masukkan playlist ID ke field EXTRA_PLAYLIST_ID-nya
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast playlist yang baru di-loading
                            broadcastManager.sendBroadcast(outIntent);
                        } else {
                            // Bikin intent baru tuk broadcast
                            Intent outIntent = new Intent();

                            // Bikin filter playlist not loaded
                            outIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            // status is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                            // or still LOADING when the loader failed or was cancelled without an
                            // exception.
                            outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Masukkan nilai status saat ini
                            outIntent.putExtra(EXTRA_STATUS, status.name());

                            // Masukkan nilai nama file
                            outIntent.putExtra(EXTRA_FILENAME, filename);

                            // Sekarang broadcast playlist yang belum diload
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    }
                }
            } else
            // Periksa bila perlu maka lakukan task expand untuk mendapatkan resource playlist
            if (ACTION_EXPAND.equals(action)) {
                // Set status ke EXPANDING dan ambil playlist saat ini
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a later setCurrentPlaylist does not change
                // which playlist this run expands.
                Playlist playlistToExpand = currentPlaylist;

                // Tanpa playlist saat ini tidak ada yang bisa di-expand
                if (playlistToExpand != null) {
                    // Dapatkan info extra playlist dari intent
                    String playlistId = playlistToExpand.id;
                    // Missing ids fall back to 0; see the rule on the *_RES_ID extras.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // May be null; !"".equals(null) is true, so a null filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Bila service sudah dibatalkan
                    if (cancelled) {
                        // Set status ke CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast pesan CANCELLED_EXPANDING (termasuk ID playlist)
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        // Bila playlist ke-expand non-null
                        if (playlistToExpand != null) {
                            // Dapatkan resource
                            Resources res = getResources();

                            // Bila resources didapatkan
                            if (res != null) {
                                // Bikin playlist expander baru
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                                // Bila playlist expander dibikin
                                if (playlistExpander != null) {
                                    // Dapatkan array file name, title, description, dan type
                                    String[] files = res.getStringArray(filesId);
                                    // The four arrays are passed to expand in this order: files,
                                    // titles, descriptions, types.
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descriptionsId);
                                    String[] types = res.getStringArray(typesId);

                                    // Set extra opsi dari playlist expander
                                    playlistExpander.description = playlistToExpand.description;
                                    // The expander is built from id and name only, so the rest of
                                    // the metadata is copied across here.
                                    playlistExpander.creator = playlistToExpand.creator;
                                    playlistExpander.category = playlistToExpand.category;
                                    playlistExpander.image = playlistToExpand.image;

                                    // Expand sekarang
                                    playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Bila expander dibatalkan selama proses expand
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Set status ke expander di-cancel
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast pesan CANCELLED_EXPANDING (termasuk ID playlist)
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        // Set status ke ERROR_EXPANDING, broadcast pesan ERROR (tidak ada nama file
                        // yang di-include)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when resources could not be obtained or expand/build produced
                        // null without a cancel.
                        broadcastError(null, playlistId);
                    } else {
                        // Set status ke EXPANDED
                        setStatus(PlaylistStatus.EXPANDED);

                        // Beri tahu AudioService tentang playlist yang di-expand
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        // Bikin intent baru tuk broadcast
                        Intent outIntent = new Intent();

                        // Bikin filter playlist expanded
                        outIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        // Same category rule as the PLAYLIST_SAVED broadcast.
                        outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // Set playlist terkini ke nilai hasil
                        setCurrentPlaylist(playlist);

                        // Masukkan playlist ID ke field EXTRA_PLAYLIST_ID-nya
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast the newly expanded playlist

                        broadcastManager.sendBroadcast(outIntent);

                        // Bila expanded playlist diminta untuk di-save...
                        if (saveAfterExpanding) {
                            // Runs after PLAYLIST_EXPANDED is sent, so listeners get that
                            // broadcast before PLAYLIST_SAVED or the save error.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // Tidak ada playlist: set status ke ERROR_EXPANDING dan broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor a playlist id is known, so the error carries only the
                    // status.
                    broadcastError(null, null);
                }
            } else
            // Periksa apakah perlu nge-save ke playlist
            if (ACTION_SAVE.equals(action)) {
                // Set status ke SAVING
                setStatus(PlaylistStatus.SAVING);

                // Dapatkan playlist terkini
                Playlist playlistToSave = currentPlaylist;

                // Dapatkan nama file tuk penyimpanan
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Simpan sekarang
                savePlaylist(playlistToSave, filename);
            } else
            // Pembatalan sudah ditangani di onStartCommand
            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    // Override utk tangkap command cancel sebelum intent masuk antrian worker
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Bila intent bukan null
        if (intent != null) {
            // Dapatkan aksinya
            String action = intent.getAction();

            // Caught here because a CANCEL queued behind a long load would reach onHandleIntent
            // only after it finished; the flags set here are volatile, so the worker sees them.
            if (ACTION_CANCEL.equals(action)) {
                // Set flag cancelled
                cancelled = true;

                // Bila ada loader
                if (playlistLoader != null) {
                    // Set loader ke dibatalkan
                    playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }

                // Bila expander di-set, batalkan
                if (playlistExpander != null) {
                    // The CANCEL intent is still passed to super below and reaches onHandleIntent,
                    // which ignores it.
                    playlistExpander.cancel();
                }
                // Lakukan permintaan berhenti service
                stopSelf();
            }
        }

        // Lakukan selebihnya
        return super.onStartCommand(intent, flags, startId);
    }
}
