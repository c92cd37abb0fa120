/*
 * Runs one file deletion through AsyncTask. doInBackground deletes the first path it is given and
 * turns any IOException into its text; onPostExecute then passes that text, or null, to the
 * callback.
 */
package com.renmevex.laguindiamusic;

import android.os.AsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Deletes a cached file off the main thread and hands the outcome to its DeleteCallback on the
 * main thread: null once the file is gone, else why it stays.
 */
public class CacheDeleteTask extends AsyncTask<String, Void, String> {

	private final DeleteCallback callback;

	public CacheDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(final String... paths) {
		try {
			// deleteIfExists returns normally when the file is already gone, so a missing file
			// counts as deleted.
			Files.deleteIfExists(Paths.get(paths[0]));
			return null;
		} catch (IOException e) {
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(final String error) {
		callback.onResult(error);
	}
}
