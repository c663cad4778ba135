package com.Garvalix.CoranRadio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks in the background whether a file exists and tells the callback on the UI thread.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {
	public interface ExistingFileCallback {
		void onFileExists(boolean existing);
	}

	private final ExistingFileCallback callback;

	public FileCheckTask(ExistingFileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return Boolean.valueOf(paths.length > 0 && paths[0] != null && new File(paths[0]).exists());
	}

	@Override
	protected void onPostExecute(Boolean existing) {
		callback.onFileExists(existing.booleanValue());
	}
}
