/*
 * Marks one URL as downloaded in a named cache file on the IntentService worker thread. A request
 * carries the file name, the URL key and the downloaded path. The map comes from AudioCacheService
 * when one is registered, and from the file otherwise; after the entry is updated, the whole map
 * is written back and registered. The outcome is broadcast locally, and the service runs in the
 * foreground while it works.
 */
package com.meldelia.am;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one
 * (action SET_DOWNLOADED).
 */
public class AudioCacheUpdater extends IntentService {

	public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.meldelia.am.extra.AUDIO_CACHE_FILENAME";
	public final static String EXTRA_KEY = "com.meldelia.am.extra.KEY";
	public final static String EXTRA_PATH = "com.meldelia.am.extra.PATH";
	public final static String BROADCAST_SAVED = "com.meldelia.am.AudioCacheUpdater.broadcast.SAVED";
	public final static String BROADCAST_ERROR = "com.meldelia.am.AudioCacheUpdater.broadcast.ERROR";
	public final static String BROADCAST_CANCELLED = "com.meldelia.am.AudioCacheUpdater.broadcast.CANCELLED";

	/**
	 * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, as the saver is.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reuses the saver's notification content under its own id, so both can show at once.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * Uses the map registered for the file, else reads the file (a missing one gives a new map),
	 * writes the file back and registers the map.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				// This map has no delete listener, so a file replaced through it is deleted
				// without a report.
				cacheMap = new AudioCacheMap(null);
				try {
					cacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// a new cache file
				}
			}
			// setFilePath comes first because it deletes the entry's old file whenever the new
			// path differs.
			cacheMap.setFilePath(key, path);
			cacheMap.setSaved(key, true);
			// Only a registered map can have a statusListener to tell; a map read here has none.
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			// A failed write skips the registration and gives ERROR, but a registered map has
			// already been changed in memory.
			cacheMap.write(this, filename);
			AudioCacheService.putCacheMap(filename, cacheMap);
			result = BROADCAST_SAVED;
		} catch (IOException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		// A destroyed updater reports CANCELLED even after a successful write.
		if (destroyed) {
			result = BROADCAST_CANCELLED;
		}
		// The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go back with the reply.
		Intent ret = new Intent(result);
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(ret);
		stopForeground(true);
	}

}
