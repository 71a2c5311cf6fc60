/*
 * Runs each request on the IntentService worker thread. It opens the track either as an app asset
 * or through a URL connection, streams it into a new MediaStore audio row, makes that row's URI
 * the device default for the requested sound type, and then broadcasts the outcome locally. Any
 * IOException or RuntimeException along the way, including a missing extra, ends the job with the
 * ERROR broadcast instead of crashing the service.
 */
package com.norbefen.djdangdut;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset in AUDIO_FOLDER, or a remote or local file; never a live stream) into
 * the shared media store and makes it the default sound of RINGTONE_TYPE (a RingtoneManager
 * type). Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.norbefen.djdangdut.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays "ERROR" unless every step below succeeds, so exactly one of the two actions is
        // broadcast per intent.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // With no type given, the sound set is the phone ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            InputStream in;
            // Asset names are relative to the folder; with an empty folder, "tone.mp3" is opened
            // as "tone.mp3" rather than "/tone.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                URLConnection connection = new URL(item.uri).openConnection();
                // Bounds a stalled server at 15 s to connect and 30 s per read, so the worker
                // thread does not hang on one request.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                in = connection.getInputStream();
            }
            try {
                // The default is changed only after the copy has completed and a content URI
                // exists.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(in, item, type));
            } finally {
                // The source stream is closed whether or not the copy succeeded.
                in.close();
            }
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "cannot set the sound: " + e);
        }
        // CATEGORY_DEFAULT is added so receivers that register with that category match the
        // broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Adds the track to the shared audio of its type (Ringtones, Notifications or Alarms). */
    private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Alarm and notification types get their own public folders; any other type falls back to
        // Ringtones.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An untitled item takes its file name as its title.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        // An unknown extension still stores a generic audio MIME type, so the row is filed as
        // audio.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From API 29 the row is placed by relative folder; older releases need an absolute file
        // path, so the public folder is created first.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream out = resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KiB chunks until the end of the input stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            if (uri != null) {
                // The inserted row is removed when writing fails, so no empty or partial entry
                // stays in the media store; the error is then rethrown so onHandleIntent
                // broadcasts ERROR.
                resolver.delete(uri, null, null);
            }
            throw e;
        }
        return uri;
    }
}
