/*
 * Reads a track's title, artist, album and year with MediaMetadataRetriever on a background thread
 * and hands them to the listener on the main thread. A source that cannot be read yields an
 * all-null TrackInfo, never null.
 */
package com.norbefen.djdangdut;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a URL or file path (execute(uri)). */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public StreamInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Web links use the overload that takes a header map, here left empty; file paths use
			// the plain one.
			if( AudioItem.isWebLink(uris[0]) ) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(uris[0]);
			}
			return TrackInfo.from(retriever);
		}
		catch( RuntimeException e ) {
			Log.w("StreamInfoTask", "no tags", e);
			return new TrackInfo();
		}
		finally {
			try {
				// The retriever is released whether or not tags were read; a failure to release is
				// only logged.
				retriever.release();
			}
			catch( IOException e ) {
				Log.w("StreamInfoTask", "release", e);
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
