/*
 * Saves a registered cache map on the IntentService worker thread. Each request names a file; the
 * map registered under that name in AudioCacheService is written to it, and SAVED, ERROR or
 * CANCELLED is broadcast locally with the filename. A name with no registered map gives ERROR and
 * leaves the file alone. The service is in the foreground from each start until its request
 * finishes.
 */
package com.meldelia.am;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app-private file of that
 * name.
 */
public class AudioCacheSaver extends IntentService {

	public final static String EXTRA_FILENAME = "com.meldelia.am.extra.FILENAME";
	public final static String BROADCAST_SAVED = "com.meldelia.am.AudioCacheSaver.broadcast.SAVED";
	public final static String BROADCAST_ERROR = "com.meldelia.am.AudioCacheSaver.broadcast.ERROR";
	public final static String BROADCAST_CANCELLED = "com.meldelia.am.AudioCacheSaver.broadcast.CANCELLED";

	/**
	 * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService: startForeground runs here, on the main thread as each
	 * request comes, so that a request queued behind another is not late for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start uses the same notification id, so later starts update one notification
		// rather than add another.
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification savingNotification(Context context) {
		// Must match the channel that AudioCacheService creates, or the notification is not shown.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// Stays ERROR both for a missing map and for a failed write.
		String result = BROADCAST_ERROR;
		if (cacheMap != null) {
			try {
				cacheMap.write(this, filename);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A saver destroyed during the write reports CANCELLED even when the file was written.
		if (destroyed) {
			result = BROADCAST_CANCELLED;
		}
		Intent ret = new Intent(result);
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(ret);
		// Passing true also removes the notification.
		stopForeground(true);
	}

}
