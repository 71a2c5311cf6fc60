package com.norbefen.djdangdut;

/** Gets the tags that AssetInfoTask or StreamInfoTask read, on the main thread. */
public interface TrackInfoListener {
	/** Never null: a track without tags (or one that can't be read) gives all fields null. */
	void onTrackInfo(TrackInfo info);
}
