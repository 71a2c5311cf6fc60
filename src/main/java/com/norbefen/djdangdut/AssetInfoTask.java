/*
 * Reads a track's tags from an asset file descriptor on a worker thread and hands the TrackInfo to
 * the listener on the UI thread. The task takes ownership of the descriptor and closes it.
 */
package com.norbefen.djdangdut;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/** Reads the tags of an asset track (execute(fd)) and closes the descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			// Only fds[0] is read; any further descriptors are ignored.
			return TrackInfo.from(retriever);
		}
		catch( RuntimeException e ) {
			Log.w("AssetInfoTask", "no tags", e);
			// On a failed read the listener still gets a result: an empty TrackInfo.
			return new TrackInfo();
		}
		finally {
			// Runs on success and on failure, so the retriever is released and the descriptor
			// closed either way.
			try {
				retriever.release();
				fds[0].close();
			}
			catch( IOException e ) {
				Log.w("AssetInfoTask", "close", e);
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
