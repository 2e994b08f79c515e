/*
 * Holds one track's four values, fixed at construction; trackType picks how the info is fetched,
 * and file is the cache key.
 */
package com.meldelia.am;

/**
 * One track of a playlist: file is a URL or a path.
 */
public class AudioItem {
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
