/*
 * Keeps one cache file's entries in memory and moves them to and from disk. The setters create a
 * missing entry on first use, while the lookups never create one. setStatus reports each change to
 * statusListener, and setFilePath deletes a file that a new path replaces. write and read share
 * one format: an int count, then a UTF URL, a UTF path and a boolean saved for each entry.
 */
package com.meldelia.am;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache file's entries, keyed by URL. Worker threads (the saver, the updater) read and write
 * the map while the main thread changes it, hence the ConcurrentHashMap.
 */
public class AudioCacheMap {

	/**
	 * One shared instance with no delete listener; setters called on it change it for every
	 * holder.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface DeleteListener {
		void onDeleted(String fromURL, String filePath, boolean success);
	}

	/**
	 * Either listener may be null, and each is checked before it is called.
	 */
	DeleteListener deleteListener;
	CacheApi.StatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Gives a new default item, not stored, when the URL has no entry.
	 */
	public CacheItem getItem(String fromURL) {
		CacheItem item = items.get(fromURL);
		// Lookups never store the default item, so hasItem stays false after getItem on an unknown
		// URL.
		return item != null ? item : CacheItem.empty();
	}

	public boolean hasItem(String fromURL) {
		return items.containsKey(fromURL);
	}

	public boolean isCached(String fromURL) {
		CacheItem item = items.get(fromURL);
		// An entry that exists with saved false counts as not cached.
		return item != null && item.saved;
	}

	public String getFilePath(String fromURL) {
		CacheItem item = items.get(fromURL);
		// An empty string, never null, for a URL with no entry.
		return item != null ? item.filePath : "";
	}

	/**
	 * Creates and stores a default entry on first use, so every setter works on a URL that has no
	 * entry yet.
	 */
	private CacheItem obtainItem(String fromURL) {
		CacheItem item = items.get(fromURL);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromURL, item);
		}
		return item;
	}

	public void setStatus(String fromURL, CacheItem.Status status) {
		obtainItem(fromURL).status = status;
		// The listener runs on whichever thread changed the status.
		if (statusListener != null) {
			statusListener.onStatusChanged(fromURL, status);
		}
	}

	public void setSaved(String fromURL, boolean saved) {
		obtainItem(fromURL).saved = saved;
	}

	public void setProgress(String fromURL, int progress) {
		obtainItem(fromURL).progress = progress;
	}

	/**
	 * A different path replaces the entry's old one, and the old file, when it exists, is deleted
	 * and reported to deleteListener.
	 */
	public void setFilePath(String fromURL, String filePath) {
		CacheItem item = obtainItem(fromURL);
		String oldPath = item.filePath;
		item.filePath = filePath;
		// An empty old path means there was no earlier file, and an unchanged path is skipped: old
		// a.mp3 with new a.mp3 deletes nothing, while old a.mp3 with new a-1.mp3 deletes a.mp3.
		if (oldPath.length() > 0 && !oldPath.equals(filePath)) {
			File oldFile = new File(oldPath);
			if (oldFile.exists()) {
				boolean success = oldFile.delete();
				// Only a file that existed is reported, along with whether the delete succeeded.
				if (deleteListener != null) {
					deleteListener.onDeleted(fromURL, oldPath, success);
				}
			}
		}
	}

	public String getFolderPath() {
		// The shared public music folder, not app storage.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * A path in the folder named after the URL, with -1, -2 ... before the extension while a file
	 * of that name exists: a new download never lands on an old file.
	 */
	public String makeFilePath(String fromURL) {
		// For a URL whose guessed name is song.mp3, with song.mp3 and song-1.mp3 already present,
		// the loop returns song-2.mp3.
		String filename = URLUtil.guessFileName(fromURL, null, null);
		int dot = filename.lastIndexOf('.');
		// dot > 0 keeps a name that starts with its only dot whole: .hidden gets base .hidden, no
		// extension, and then .hidden-1.
		String base = dot > 0 ? filename.substring(0, dot) : filename;
		String extension = dot > 0 ? filename.substring(dot) : "";
		File folder = new File(getFolderPath());
		File file = new File(folder, filename);
		// Existence is checked only at call time; no file is created here.
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Adds the entries of other that this map lacks; the items themselves are shared.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// An entry already in this map wins; added entries are the same objects, so later
			// setter calls on them show in both maps.
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the app-private file filename: the entry count, then url, path and saved for each. A
	 * copy is written, so that the count matches the entries while the main thread adds more.
	 */
	public void write(Context context, String filename) throws IOException {
		Map<String, CacheItem> copy = new HashMap<>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(copy.size());
			for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().filePath);
				out.writeBoolean(entry.getValue().saved);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Adds the entries that write wrote to the app-private file filename, each READY; a missing file
	 * throws FileNotFoundException.
	 */
	public void read(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// A URL already present is replaced; a file shorter than its count throws EOFException
			// after the earlier entries have been added.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = CacheItem.empty();
				String fromURL = in.readUTF();
				item.filePath = in.readUTF();
				item.saved = in.readBoolean();
				items.put(fromURL, item);
			}
		} finally {
			in.close();
		}
	}
}
