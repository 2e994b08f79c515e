/*
 * Downloads one URI per queued intent on the IntentService worker thread through FileFetcher, and
 * reports each stage (downloading, progress, downloaded, cancelled, error) as a local broadcast
 * that carries the request's own extras. Cancel requests are read on the main thread in
 * onStartCommand, which sets the service flag and the current ProgressReporter's flag. The
 * reporter hands that flag back to the fetcher from each progress callback. The fields fromUri and
 * timestamp name the running download, so a cancel can be matched against it.
 */
package com.meldelia.am;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public final static String ACTION_CANCEL = "com.meldelia.am.FileDownloader.action.CANCEL";

	public final static String EXTRA_FROM_URI = "com.meldelia.am.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "com.meldelia.am.extra.TO_PATH";
	public final static String EXTRA_ACCEPT_HEADER = "com.meldelia.am.extra.ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.meldelia.am.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_OVERWRITE = "com.meldelia.am.extra.OVERWRITE";
	public final static String EXTRA_PROGRESS_BYTES = "com.meldelia.am.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "com.meldelia.am.extra.TOTAL_BYTES";
	public final static String EXTRA_ERROR_MESSAGE = "com.meldelia.am.extra.ERROR_MESSAGE";
	public final static String EXTRA_TIMESTAMP = "com.meldelia.am.extra.TIMESTAMP";
	public final static String BROADCAST_DOWNLOADING = "com.meldelia.am.FileDownloader.broadcast.DOWNLOADING";
	public final static String BROADCAST_PROGRESS = "com.meldelia.am.FileDownloader.broadcast.PROGRESS";
	public final static String BROADCAST_DOWNLOADED = "com.meldelia.am.FileDownloader.broadcast.DOWNLOADED";
	public final static String BROADCAST_CANCELLED = "com.meldelia.am.FileDownloader.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = "com.meldelia.am.FileDownloader.broadcast.ERROR";

	/**
	 * Floor for the chunk size: 2 MiB.
	 */
	private final static int DEFAULT_MIN_CHUNK_SIZE = 2 * 1024 * 1024;
	/**
	 * Chunk size as a share of the total: 5%.
	 */
	private final static double CHUNK_SIZE_RATIO = 0.05;

	/**
	 * Set in onCreate, before any intent reaches onHandleIntent.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * the worker thread reads them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Replaced for each download and never cleared, so a late cancel can still flag the last
	 * reporter.
	 */
	ProgressReporter reporter;

	private final class ProgressReporter implements FileFetcher.DownloadListener {

		/**
		 * Set by the service on cancel or destroy, and returned to the fetcher from onProgress.
		 */
		boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;

		ProgressReporter(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getChunkSize() {
			// Takes 5% of the total with a 2 MiB floor. A total of 104857600 gives 5242880 (5
			// MiB), while 10 MiB gives 524288, which is below 2097152, so 2 MiB is used. Until
			// setTotalBytes is called the total is 0, so the floor applies.
			return Math.max((int) (totalBytes * CHUNK_SIZE_RATIO), DEFAULT_MIN_CHUNK_SIZE);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Progress is broadcast only while the download is not cancelled, but the flag is
			// always returned.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A fetch still running sees this at its next progress callback.
		cancelled = true;
		if (reporter != null) {
			reporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// a cancel request older than the current download is ignored
				boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null URI cancels whatever is running and stops the service, which drops the
				// queued downloads; an empty one never matches. A timestamp of 0 on either side skips
				// the age check.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
					cancelled = true;
					if (reporter != null) {
						reporter.cancelled = true;
					}
					broadcastCancelled(this.fromUri, intent);
					if (fromUri == null) {
						stopSelf();
					}
				}
			}
		}
		// The superclass queues every intent, cancel ones included, for onHandleIntent, which skips
		// the cancel ones.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Cleared for each new request, because a cancel of the previous download leaves it set.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && toPath != null) {
			File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// The cancel check comes first, so a cancelled download reports CANCELLED even if a
			// file came back. A null file means downloadFile has already broadcast the error.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (toFile != null) {
				broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
			}
		} else {
			// A missing source or target never reaches the download, and fromUri may be null in
			// this broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		File toFile = new File(toPath);
		// If the target is a directory, the file name is guessed from the URI. For example, a
		// target of /sdcard/dl with a URI ending in song.mp3 gives /sdcard/dl/song.mp3.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				// This is not an IOException, so it passes through the catch below and out of
				// onHandleIntent.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}
		// An existing file is returned unfetched, and the caller still broadcasts DOWNLOADED for
		// it.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// With no reference counting, the single release in finally undoes the acquire.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// The download goes ahead without the Wi-Fi lock.
					e.printStackTrace();
				}
			}

			String toPathStr = toFile.getAbsolutePath();
			broadcastDownloading(fromUri, toPathStr, intent);

			// The reporter gets a copy of the request, so progress broadcasts carry its extras.
			reporter = new ProgressReporter(fromUri, new Intent(intent));
			FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);

			return toFile;

		} catch (IOException e) {

			// Read or write failures become an ERROR broadcast, and the null return stops a
			// DOWNLOADED broadcast.
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
			return null;

		} finally {

			// The isHeld check skips the release when acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
		// Request extras are copied first and then overwritten, so EXTRA_TO_PATH holds the
		// resolved file path rather than a directory.
		final Intent ret = new Intent();
		ret.setAction(BROADCAST_DOWNLOADING);
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			ret.putExtras(intent.getExtras());
		}
		ret.putExtra(EXTRA_FROM_URI, fromUri);
		ret.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(ret);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		final Intent ret = new Intent();
		ret.setAction(BROADCAST_PROGRESS);
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			ret.putExtras(intent.getExtras());
		}
		ret.putExtra(EXTRA_FROM_URI, fromUri);
		ret.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		ret.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcaster.sendBroadcast(ret);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
		final Intent ret = new Intent();
		ret.setAction(BROADCAST_DOWNLOADED);
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			ret.putExtras(intent.getExtras());
		}
		ret.putExtra(EXTRA_FROM_URI, fromUri);
		ret.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(ret);
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		final Intent ret = new Intent();
		ret.setAction(BROADCAST_CANCELLED);
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			// A request with no extras has a null bundle, which the Intent form of putExtras skips.
			ret.putExtras(intent);
		}
		ret.putExtra(EXTRA_FROM_URI, fromUri);
		broadcaster.sendBroadcast(ret);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		final Intent ret = new Intent();
		ret.setAction(BROADCAST_ERROR);
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			// Uses the Intent form of putExtras, so a request without extras adds nothing.
			ret.putExtras(intent);
		}
		ret.putExtra(EXTRA_FROM_URI, fromUri);
		ret.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcaster.sendBroadcast(ret);
	}

}
