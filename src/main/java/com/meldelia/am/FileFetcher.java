/*
 * Downloads synchronously, so callers must run it off the main thread. fetch opens the connection
 * and checks the status and content type before creating the file. It then reports the total size
 * and copies in 8 KiB reads, calling the listener as each chunk boundary is passed; the listener
 * can stop the copy by returning true from onProgress.
 */
package com.meldelia.am;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies what a URL serves into a file, on the calling thread.
 */
public class FileFetcher {

	public interface DownloadListener {

		int getChunkSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private final static int BUFFER_SIZE = 8192;

	/**
	 * Any URL scheme that URLConnection opens works; the status check applies to HTTP only. An
	 * HTTP status outside 2xx, or a content type (before any ';') in unacceptableMimeTypes, throws
	 * before the file is created. onProgress is called each time another getChunkSize() bytes have
	 * come and once at the end. A stop asked by onProgress, or an IOException while copying, deletes
	 * the partial file; the exception is rethrown.
	 */
	public static void fetch(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		// openConnection does not connect yet, so the Accept header still takes effect;
		// getResponseCode or getContentType makes the connection.
		URLConnection connection = new URL(fromUri).openConnection();
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		try {
			if (connection instanceof HttpURLConnection) {
				int status = ((HttpURLConnection) connection).getResponseCode();
				if (status < 200 || status > 299) {
					throw new IOException("HTTP status " + status + " for " + fromUri);
				}
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// For example, "text/html; charset=utf-8" gives "text/html" for the lookup.
				String mimeType = contentType.split(";")[0].trim();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
				}
			}
			// getContentLength gives -1 when the length is unknown (or above 2 GiB).
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

			boolean stopped = false;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(toFile);
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					long progressBytes = 0;
					// With a chunk size of 100000 and full 8192-byte reads, the first report comes
					// after 13 reads at 106496 bytes, and the next is due at 206496.
					long nextReport = listener.getChunkSize();
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progressBytes += count;
						if (progressBytes >= nextReport) {
							if (listener.onProgress(progressBytes)) {
								stopped = true;
								break;
							}
							// The next boundary is counted from the actual total, so each report
							// can land up to one buffer past its chunk.
							nextReport = progressBytes + listener.getChunkSize();
						}
					}
					if (!stopped) {
						// The closing report always comes, even when it repeats the last chunk's
						// count, and a true here still deletes the file.
						stopped = listener.onProgress(progressBytes);
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				// Runs after the inner finally has closed out, and before in is closed.
				toFile.delete();
				throw e;
			} finally {
				in.close();
			}
			if (stopped) {
				toFile.delete();
			}
		} finally {
			// Runs on every path, including the status and content-type throws.
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}
}
