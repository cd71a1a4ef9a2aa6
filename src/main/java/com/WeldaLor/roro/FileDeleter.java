package com.WeldaLor.roro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files and folders, with what they hold, off the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		/** @param bSuccess true when every path is gone. */
		void onDeleted(boolean bSuccess);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean bSuccess = true;
		for (String path : paths)
			bSuccess &= delete(new File(path));
		return bSuccess;
	}

	private static boolean delete(File file) {
		// A plain file, or a folder that cannot be listed, gives null, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		// A path that was already gone counts as success.
		return (file.delete() || !file.exists());
	}

	@Override
	protected void onPostExecute(Boolean bSuccess) {
		// Runs on the main thread.
		if (callback != null)
			callback.onDeleted(bSuccess);
	}
}
