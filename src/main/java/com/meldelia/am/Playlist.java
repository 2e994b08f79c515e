/*
 * Holds a playlist and the two helpers that make one: PlaylistLoader reads or writes a binary file
 * in one fixed field order, and PlaylistExpander builds items from parallel string arrays. Each
 * helper keeps a volatile state that another thread may set to CANCELLED. Loading and expanding
 * check that state between items and stop early, and the state then stays CANCELLED instead of
 * becoming DONE. A Playlist built by the expander gets its own copy of the item list, while one
 * built from a loader shares the loader's list.
 */
package com.meldelia.am;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, where it comes from, and its tracks. Built by a PlaylistLoader (read
 * from a file) or a PlaylistExpander (made from string arrays).
 */
public class Playlist
{
	final String id;
	final String name;
	final String source;
	final String artist;
	final String album;
	final String genre;
	/**
	 * Shared with the loader when built from a PlaylistLoader, and a separate copy when built by
	 * PlaylistExpander.build.
	 */
	final List<AudioItem> items;

	private Playlist(String id, String name, String source, String artist, String album,
			String genre, List<AudioItem> items)
	{
		this.id = id;
		this.name = name;
		this.source = source;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.items = items;
	}

	/**
	 * Takes the loader's fields as they stand. After a cancelled load that means only the items
	 * read before the cancel; for a loader that never loaded, it means empty strings and an empty
	 * list.
	 */
	Playlist(PlaylistLoader loader, Context context)
	{
		this(loader.id, loader.name, loader.source, loader.artist, loader.album, loader.genre,
				loader.items);
	}

	/**
	 * Reads a playlist from an app-private file, or holds a copy of one to write it. File:
	 * timestampMillis (long); id, name, source, artist, album, genre (UTF); item count (int); then
	 * file, title, description, trackType (UTF) for each item.
	 */
	static class PlaylistLoader
	{
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile because the main thread sets CANCELLED while a worker thread loads.
		 */
		volatile State state = State.PENDING;
		/**
		 * Milliseconds since the epoch: set to now when copying a playlist for saving, or read as
		 * the file's first long.
		 */
		long timestampMillis;
		private String id = "";
		private String name = "";
		private String source = "";
		private String artist = "";
		private String album = "";
		private String genre = "";
		private List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistLoader()
		{
		}

		/**
		 * Copies the playlist, stamped now, for saving.
		 */
		PlaylistLoader(Playlist playlist)
		{
			timestampMillis = System.currentTimeMillis();
			id = playlist.id;
			name = playlist.name;
			source = playlist.source;
			artist = playlist.artist;
			album = playlist.album;
			genre = playlist.genre;
			// Copied, so the count written and the items written both come from this list, even if
			// the playlist's own list changes later.
			items = new ArrayList<AudioItem>(playlist.items);
		}

		/**
		 * Reads the app-private file filename; a missing file throws FileNotFoundException. Stops
		 * when cancelled; otherwise ends DONE, or FAILED when an IOException is thrown.
		 */
		void load(Context context, String filename) throws IOException
		{
			// A cancel that arrives before loading starts skips opening the file and leaves every
			// field at its default.
			if (isCancelled())
				return;
			state = State.RUNNING;
			DataInputStream in = null;
			try
			{
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				// Fields are read in exactly the order write emits them; reading any one out of
				// order would misalign every later string.
				timestampMillis = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				source = in.readUTF();
				artist = in.readUTF();
				album = in.readUTF();
				genre = in.readUTF();
				int count = in.readInt();
				// A fresh list, so a second load with the same loader does not append to the first
				// one's items.
				items = new ArrayList<AudioItem>();
				// The cancel check runs between items, so a cancel part way through the file keeps
				// the items read so far.
				for (int i = 0; (i < count) && !isCancelled(); i++)
				{
					String file = in.readUTF();
					String title = in.readUTF();
					String description = in.readUTF();
					String trackType = in.readUTF();
					items.add(new AudioItem(file, title, description, trackType));
				}
				// A cancel that lands after the last item still leaves the state CANCELLED, not
				// DONE.
				if (!isCancelled())
					state = State.DONE;
			}
			catch (IOException e)
			{
				// FileNotFoundException is an IOException, so a missing file also ends FAILED
				// before the exception is rethrown.
				state = State.FAILED;
				throw(e);
			}
			finally
			{
				// in is still null when openFileInput threw, so there is nothing to close.
				if (in != null)
					in.close();
			}
		}

		/**
		 * Writes the layout that load reads; the caller owns out and must close it. writeUTF
		 * throws UTFDataFormatException for a string whose encoded form exceeds 65535 bytes.
		 */
		void write(DataOutputStream out) throws IOException
		{
			out.writeLong(timestampMillis);
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeUTF(source);
			out.writeUTF(artist);
			out.writeUTF(album);
			out.writeUTF(genre);
			out.writeInt(items.size());
			for (AudioItem item : items)
			{
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.trackType);
			}
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}

	/**
	 * Makes a playlist from four parallel string arrays: one AudioItem per entry of files.
	 */
	static class PlaylistExpander
	{
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Volatile because the main thread cancels while a worker thread expands.
		 */
		volatile State state = State.PENDING;
		private final String id;
		private final String name;
		String source = "";
		String artist = "";
		String album = "";
		String genre = "";
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Returns itself so that build can be chained. Indexing follows files, so the other three
		 * arrays must be at least as long or an ArrayIndexOutOfBoundsException is thrown. A second
		 * call appends a second run of items.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes)
		{
			if (isCancelled())
				return this;
			state = State.RUNNING;
			for (int i = 0; (i < files.length) && !isCancelled(); i++)
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			if (!isCancelled())
				state = State.DONE;
			return this;
		}

		/**
		 * The playlist made so far, or null when cancelled.
		 */
		Playlist build()
		{
			// A cancel wins even after expanding reached DONE.
			if (isCancelled())
				return null;
			// The copy keeps a later expand from changing a Playlist that was already built.
			return new Playlist(id, name, source, artist, album, genre,
					new ArrayList<AudioItem>(items));
		}

		void cancel()
		{
			state = State.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
}
