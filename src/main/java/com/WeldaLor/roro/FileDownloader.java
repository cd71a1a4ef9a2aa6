/*
 * Downloads one URL to a target path for the cache service, refusing an existing target unless
 * OVERWRITE is set and rejecting HTTP replies outside 200–299 or content types on a list the
 * caller gives. It broadcasts DOWNLOADING, then PROGRESS after each chunk, then DOWNLOADED or
 * ERROR with a message. The inherited destroyed flag stops both the copy and the rename. On every
 * failure after the copy begins, the partial file is removed.
 */
package com.WeldaLor.roro;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads {@link AudioCacheService#EXTRA_FROM_URI} to {@link AudioCacheService#EXTRA_TO_PATH},
 * writing into that path plus ".part" until the transfer is complete.
 */
public class FileDownloader extends CacheFileService {
	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	Intent work(Intent intent) {
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final File toFile = new File(toPath);
		final File partFile = new File(toPath + ".part");
		if (toFile.exists() && !intent.getBooleanExtra("com.example.roro.extra.OVERWRITE", false))
			return error(toPath + " exists");
		try {
			URLConnection connection = new URL(
				intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra("com.example.roro.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Only HTTP connections have a status to check; getResponseCode sends the request, so
			// a reply of 404 ends here as "HTTP 404".
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection)connection).getResponseCode();
				if (code < 200 || code > 299)
					return error("HTTP " + code);
			}
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
				"com.example.roro.extra.UNACCEPTABLE_MIME_TYPES");
			String contentType = connection.getContentType();
			// Only the media type before any parameters is compared, so "text/html; charset=utf-8"
			// is matched as "text/html".
			if (contentType != null && unacceptableMimeTypes != null
			&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))
				return error("Unacceptable content type " + contentType);
			broadcast(new Intent(broadcastPrefix + "DOWNLOADING"), intent);
			// -1 when the server sends no length, and then TOTAL_BYTES is -1 too.
			long total = connection.getContentLength();
			long progress = 0;
			try (InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				// destroyed is read before each read, so a stop takes effect after at most one
				// more 8192-byte chunk.
				for (int count; !destroyed && (count = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, count);
					progress += count;
					broadcast(new Intent(broadcastPrefix + "PROGRESS")
						.putExtra("com.example.roro.extra.PROGRESS_BYTES", progress)
						.putExtra("com.example.roro.extra.TOTAL_BYTES", total), intent);
				}
			}
			if (!destroyed && partFile.renameTo(toFile))
				return new Intent(broadcastPrefix + "DOWNLOADED");
			partFile.delete();
			return error("Unable to write " + toPath);
		}
		catch (IOException e) {
			partFile.delete();
			return error(e.toString());
		}
	}

	private Intent error(String message) {
		return new Intent(broadcastPrefix + "ERROR")
			.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
	}
}
