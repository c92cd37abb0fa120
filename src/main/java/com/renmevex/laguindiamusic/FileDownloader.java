/*
 * Runs each download as a plain thread started from onStartCommand and reports through broadcasts
 * that carry the request's FROM_URI, TO_PATH and AUTOPLAY. Cancelling shares no flag with the
 * thread. The running map holds the thread that currently owns each URI, and a transfer keeps
 * going only while the map still names it. The service returns START_NOT_STICKY and never binds,
 * so it serves only intents it was started with.
 */
package com.renmevex.laguindiamusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, each download on a thread of its own, and broadcasts
 * DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR. CANCEL takes the URI
 * out of running on the main thread, and its transfer stops after its next read.
 */
public class FileDownloader extends Service {

	/**
	 * A concurrent map, because the main thread removes entries while download threads put, read
	 * and remove them.
	 */
	final Map<String, Thread> running = new ConcurrentHashMap<String, Thread>();

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String fromUri = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FROM_URI");
		// Every action other than CANCEL is treated as a download request.
		if ("com.renmevex.laguindiamusic.FileDownloader.action.CANCEL".equals(intent.getAction()))
			running.remove(fromUri);
		else
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(intent, fromUri);
				}
			}).start();
		return START_NOT_STICKY;
	}

	/**
	 * A newer download of the same URI takes its place in running, so the older one stops too.
	 */
	final void download(final Intent intent, final String fromUri) {
		final Thread self = Thread.currentThread();
		// Registering before any network work means a CANCEL that arrives while the connection
		// opens still stops the transfer before its first write.
		running.put(fromUri, self);
		final String toPath = intent.getStringExtra("com.renmevex.laguindiamusic.extra.TO_PATH");
		// The result starts as DOWNLOADED and is changed to CANCELLED or ERROR; the DOWNLOADING
		// broadcast is a copy of it, so both carry the same extras.
		final Intent result = new Intent("com.renmevex.laguindiamusic.FileDownloader.broadcast.DOWNLOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.renmevex.laguindiamusic.extra.FROM_URI", fromUri);
		result.putExtra("com.renmevex.laguindiamusic.extra.TO_PATH", toPath);
		result.putExtra("com.renmevex.laguindiamusic.extra.AUTOPLAY",
				intent.getBooleanExtra("com.renmevex.laguindiamusic.extra.AUTOPLAY", false));
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept",
					intent.getStringExtra("com.renmevex.laguindiamusic.extra.ACCEPT_HEADER"));
			// A status of 400 or above becomes an IOException, so a 404 ends as ERROR with the
			// message "HTTP 404", before the output file is opened.
			if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new IOException("HTTP " + connection.getResponseCode());
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent
					.getStringArrayListExtra("com.renmevex.laguindiamusic.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, so "text/html; charset=utf-8"
			// is checked as "text/html". With no Content-Type or no list, the body is accepted.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable type " + type);
			// Sent on a copy, so the pending result keeps its DOWNLOADED action.
			sendBroadcast(new Intent(result)
					.setAction("com.renmevex.laguindiamusic.FileDownloader.broadcast.DOWNLOADING"));
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(toPath)) {
				final byte[] buffer = new byte[8192];
				int n;
				// Ownership is checked after every read, so a cancel, or a newer download of the
				// same URI, stops this loop before the next write; the file keeps what was written
				// up to then.
				while ((n = in.read(buffer)) != -1 && running.get(fromUri) == self)
					out.write(buffer, 0, n);
			}
			// Checked again after the streams close, so losing ownership at any point up to here
			// reports CANCELLED, even when the stream had reached its end.
			if (running.get(fromUri) != self)
				result.setAction("com.renmevex.laguindiamusic.FileDownloader.broadcast.CANCELLED");
		} catch (IOException e) {
			result.setAction("com.renmevex.laguindiamusic.FileDownloader.broadcast.ERROR");
			result.putExtra("com.renmevex.laguindiamusic.extra.ERROR_MESSAGE", e.toString());
		}
		// The two-argument remove deletes the entry only if it still maps to this thread, so a
		// newer download of the same URI keeps its place.
		running.remove(fromUri, self);
		sendBroadcast(result);
	}
}
