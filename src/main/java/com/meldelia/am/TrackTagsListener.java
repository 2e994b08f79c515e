/*
 * Callback for TrackTags.read, called on the main thread with the tags or null.
 */
package com.meldelia.am;

interface TrackTagsListener {
	void onTagsRead(TrackTags tags);
}
