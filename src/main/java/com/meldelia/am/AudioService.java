/*
 * Both callbacks overwrite the same static field, so a load and an expansion are stored alike and
 * the later call wins.
 */
package com.meldelia.am;

/**
 * The player's side of the playlist: the playlist manager hands it each playlist it loads or
 * expands, and it keeps the last one.
 */
public class AudioService
{
	private static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
