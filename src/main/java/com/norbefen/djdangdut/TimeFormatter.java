package com.norbefen.djdangdut;

import java.util.Locale;

/** Formats a playback position or duration for the music controls. */
public final class TimeFormatter {
	/** Milliseconds as "m:ss", e.g. 83000 gives "1:23"; a negative (unknown) time gives "0:00". */
	public static String format(int millis) {
		int seconds = (millis > 0) ? (millis / 1000) : 0;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
