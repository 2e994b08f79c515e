/*
 * Plain holder for a stream's current title, artist and listener summary.
 */
package com.meldelia.am;

/**
 * What a stream's status page tells of the song playing now.
 */
final class TrackInfo {
	String title = "";
	String artist = "";
	String shoutcast = "";
}
