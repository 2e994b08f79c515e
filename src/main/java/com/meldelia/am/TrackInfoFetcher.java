/*
 * Fetches a SHOUTcast status page on the calling thread, parses its comma-separated fields and
 * reports either a TrackInfo or an error code to the listener. Only the protocol, host and port of
 * the stream URL are kept, and the path is replaced by /7.html.
 */
package com.meldelia.am;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads what a SHOUTcast server plays now from its status page /7.html, whose body is "current
 * listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class TrackInfoFetcher {

	interface Listener {
		void onTrackInfo(TrackInfo trackInfo);
		void onError(String text, int code);
	}

	/** The status page answers browsers only. */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	private static final int TIMEOUT_MILLIS = 10000;

	private TrackInfoFetcher() {
	}

	/**
	 * Blocks while the page is read. Returns true after onTrackInfo; otherwise calls onError with -1
	 * (page not understood, text: the page), -2 (could not connect or read, text: the exception's
	 * message) or -3 (stream reported down, text: the page) and returns false.
	 */
	static boolean fetch(String streamUrl, Listener listener) {
		String page;
		try {
			URL stream = new URL(streamUrl);
			// getPort returns -1 when the URL names no port, and the URL constructor then falls
			// back to the protocol's default port.
			URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// Reads the whole body into memory. It is decoded as UTF-8 whatever charset the
				// server names.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				page = out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			listener.onError(e.getMessage(), -2);
			return false;
		}

		// Tags are stripped before splitting, and the limit of 7 keeps any commas in the song
		// title inside the last field. For example, "<html><body>3,1,10,100,5,128,Some Artist -
		// Some Song</body></html>" gives 3, 1, 10, 100, 5, 128 and "Some Artist - Some Song".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			listener.onError(page, -1);
			return false;
		}
		// Only fields 0, 1, 3 and 5 are parsed: current listeners, stream status, max listeners
		// and bitrate.
		int current;
		int up;
		int max;
		int bitrate;
		try {
			current = Integer.parseInt(fields[0].trim());
			up = Integer.parseInt(fields[1].trim());
			max = Integer.parseInt(fields[3].trim());
			bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			listener.onError(page, -1);
			return false;
		}
		// Any status other than 1 is reported as down, even when every field parsed.
		if (up != 1) {
			listener.onError(page, -3);
			return false;
		}

		TrackInfo trackInfo = new TrackInfo();
		String song = fields[6].trim();
		// Splits at the first " - ", so "Some Artist - Some Song" gives artist "Some Artist" and
		// title "Some Song". Without that separator the whole song becomes the title and artist
		// stays "".
		int dash = song.indexOf(" - ");
		if (dash >= 0) {
			trackInfo.artist = song.substring(0, dash);
			trackInfo.title = song.substring(dash + 3);
		} else {
			trackInfo.title = song;
		}
		// With the example fields this gives "128 kbps, 3/100 listeners".
		trackInfo.shoutcast = bitrate + " kbps, " + current + "/" + max + " listeners";
		listener.onTrackInfo(trackInfo);
		return true;
	}
}
