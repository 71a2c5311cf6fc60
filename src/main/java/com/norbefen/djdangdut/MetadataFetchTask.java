package com.norbefen.djdangdut;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status (execute(streamUrl)) from the status page (/7.html) of the
 * Shoutcast server that the stream's address names.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
	/** The server answered, but with no status page (e.g. 404: not a Shoutcast server). */
	private static final int NO_STATUS_PAGE = -1;
	/** The server could not be reached or stopped answering: worth trying again later. */
	private static final int UNREACHABLE = -2;
	/** The status page holds no status that can be read. */
	private static final int UNREADABLE_STATUS = -3;

	private static final int TIMEOUT_MILLIS = 10000;

	/** Gets the task's outcome on the main thread. */
	public interface Listener {
		/** The status, or ShoutcastInfo.empty() when there is none (after onError). */
		void onResult(ShoutcastInfo info);

		/**
		 * The status could not be read from the stream at url. Codes -1 (no status page) and -3
		 * (unreadable status) mean the server will not tell, so callers keep url and ask no more;
		 * -2 (unreachable) may pass.
		 */
		void onError(String url, int code);
	}

	private final Listener listener;
	private String url;
	private int errorCode;

	public MetadataFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast serves its status page to browsers only; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				errorCode = NO_STATUS_PAGE;
				return null;
			}
			ShoutcastInfo info = ShoutcastInfo.parse(Html.fromHtml(read(connection.getInputStream())).toString());
			if( info == null ) {
				errorCode = UNREADABLE_STATUS;
			}
			return info;
		}
		catch( IOException e ) {
			errorCode = UNREACHABLE;
			return null;
		}
		finally {
			if( connection != null ) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while( (n = in.read(buffer)) != -1 ) {
				page.write(buffer, 0, n);
			}
			return page.toString("UTF-8");
		}
		finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if( info == null ) {
			listener.onError(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onResult(info);
	}
}
