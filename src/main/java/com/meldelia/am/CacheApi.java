/*
 * Declares the callback that AudioCacheMap.setStatus makes on each change, with the URL and the
 * new status.
 */
package com.meldelia.am;

public interface CacheApi {

	interface StatusListener {
		void onStatusChanged(String fromURL, CacheItem.Status status);
	}
}
