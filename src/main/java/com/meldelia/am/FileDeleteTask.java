/*
 * Wraps a single delete so callers get its outcome through DeleteCallback without blocking the
 * main thread.
 */
package com.meldelia.am;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background, then tells the callback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; File.delete returns false for a missing file as well as for a
		// failed delete.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
