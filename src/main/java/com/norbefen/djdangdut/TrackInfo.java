package com.norbefen.djdangdut;

import android.media.MediaMetadataRetriever;

/** The tags of a track file; a tag the file lacks is null. */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;

	/** The tags of the retriever's data source. */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
