/*
 * A plain mutable entry that AudioCacheMap creates through empty() and changes field by field;
 * only filePath and saved go to disk.
 */
package com.meldelia.am;

/**
 * One URL's entry in an AudioCacheMap: where its file is, whether the file is saved, and how its
 * download stands.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Empty rather than null, so AudioCacheMap can call length() on it without a check.
	 */
	String filePath = "";
	boolean saved;
	Status status = Status.READY;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}
}
