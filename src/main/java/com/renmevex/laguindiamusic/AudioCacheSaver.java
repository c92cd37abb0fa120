/*
 * Persists the cache for AudioCacheLoader to read. The map arrives parcelled in the intent, and
 * its items HashMap is written with Java serialization, so CacheItem and DownloadStatus must stay
 * compatible for older files to load. The work runs on IntentService's single worker thread, so
 * saves queued together are written in order.
 */
package com.renmevex.laguindiamusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to FILENAME among the app's private files, off the main thread, and
 * broadcasts SAVED with FILENAME, or ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.renmevex.laguindiamusic.extra.AUDIO_CACHE");
		// SAVED is the default action, changed only if opening or writing the file throws.
		final Intent i = new Intent("com.renmevex.laguindiamusic.AudioCacheSaver.broadcast.SAVED");
		try (ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(new File(getFilesDir(), filename)))) {
			out.writeObject(cache.items);
		} catch (IOException e) {
			i.setAction("com.renmevex.laguindiamusic.AudioCacheSaver.broadcast.ERROR");
		}
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renmevex.laguindiamusic.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
