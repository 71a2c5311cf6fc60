package com.norbefen.djdangdut;

/**
 * A live stream's status as its Shoutcast server reports it on its status page (7.html):
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	/** 1 while the stream is on air, 0 when it is off. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbit/s. */
	public int bitrate;
	private String songTitle = "";

	/** "No info": the one instance that stands for a stream whose status is unknown. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The title of what the stream plays now; "" when none. */
	public String getSongTitle() {
		return songTitle;
	}

	/** The status in a status page's text (its tags already stripped); null when it holds none. */
	static ShoutcastInfo parse(String text) {
		String[] fields = text.trim().split(",", 7);
		if( fields.length < 7 ) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch( NumberFormatException e ) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
