/*
 * Reads the artist, album and year tags with MediaMetadataRetriever on a new thread, then hands
 * the result, or null, to a TrackTagsListener on the main looper.
 */
package com.meldelia.am;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's artist, album and year, read from the file or URL itself.
 */
final class TrackTags {
	String artist;
	String album;
	String year;

	/**
	 * Reads on a worker thread and calls the listener on the main thread, with null when the source
	 * can't be read or has none of the three tags.
	 */
	static void read(final String path, final TrackTagsListener listener) {
		// Bound to the main looper rather than to the caller's thread, so read can be called from
		// any thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final TrackTags tags = readTags(path);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onTagsRead(tags);
					}
				});
			}
		}).start();
	}

	private static TrackTags readTags(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote sources use the overload that takes headers; the empty map adds no headers.
			if (path.startsWith("http://") || path.startsWith("https://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			TrackTags tags = new TrackTags();
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Null when all three tags are missing, so a listener only has to test for null.
			if (tags.artist == null && tags.album == null && tags.year == null) {
				return null;
			}
			return tags;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs on every path, including both null returns.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
