package com.norbefen.djdangdut;

import android.content.Context;

/** The player settings of the audio screens. */
public final class PodcastPreferences {
	/** The player the screens use: only the streaming player exists. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
