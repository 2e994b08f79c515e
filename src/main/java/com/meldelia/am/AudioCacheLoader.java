/*
 * Handles each load request on the IntentService worker thread: reads the named cache file into a
 * fresh map, registers the map with AudioCacheService only on success, and broadcasts one of four
 * outcomes locally. A missing file and other read errors give different broadcasts, so listeners
 * can tell a file that is not there from one that could not be read.
 */
package com.meldelia.am;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an app-private cache file into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

	public final static String EXTRA_FILENAME = "com.meldelia.am.extra.FILENAME";
	public final static String BROADCAST_LOADED = "com.meldelia.am.AudioCacheLoader.broadcast.LOADED";
	public final static String BROADCAST_FILE_NOT_FOUND = "com.meldelia.am.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public final static String BROADCAST_ERROR = "com.meldelia.am.AudioCacheLoader.broadcast.ERROR";
	public final static String BROADCAST_CANCELLED = "com.meldelia.am.AudioCacheLoader.broadcast.CANCELLED";

	/**
	 * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A fresh map for each request, with no delete listener; after a failed read it is
		// dropped, so no registered map is touched.
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		String result;
		try {
			cacheMap.read(this, filename);
			result = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		// A loader stopped while it read answers CANCELLED and registers nothing.
		if (destroyed) {
			result = BROADCAST_CANCELLED;
		} else if (result.equals(BROADCAST_LOADED)) {
			AudioCacheService.putCacheMap(filename, cacheMap);
		}
		broadcast(result, filename, intent);
	}

	/**
	 * Replies carry the request's extras, so that MERGE_AND_DELETE comes back.
	 */
	private void broadcast(String action, String filename, Intent intent) {
		Intent ret = new Intent(action);
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied first, so the filename put after them always wins.
		ret.putExtras(intent.getExtras());
		ret.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(ret);
	}

}
