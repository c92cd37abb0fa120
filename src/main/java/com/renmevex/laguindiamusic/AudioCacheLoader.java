/*
 * Turns a cache file written by AudioCacheSaver back into a map and reports the result by
 * broadcast. onHandleIntent runs on IntentService's worker thread, one intent at a time. It reads
 * the serialized HashMap into a fresh AudioCacheMap and sends that map as a Parcelable extra, so
 * the receiver decides what to do with it.
 */
package com.renmevex.laguindiamusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads FILENAME among the app's private files back into an AudioCacheMap, off the main thread, and
 * broadcasts it as LOADED with FILENAME and AUDIO_CACHE. A file that is not there gives CANCELLED,
 * one that cannot be read ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME");
		final File file = new File(getFilesDir(), filename);
		// The action starts as CANCELLED and is changed only on success or on a read failure, so a
		// file that does not exist keeps it.
		final Intent i = new Intent("com.renmevex.laguindiamusic.AudioCacheLoader.broadcast.CANCELLED");
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				final AudioCacheMap cache = new AudioCacheMap();
				// The cast matches what AudioCacheSaver writes, which is the items HashMap itself;
				// copying it into a new map gives the result AudioCacheMap's Parcelable form.
				cache.items.putAll((HashMap<String, CacheItem>) in.readObject());
				i.setAction("com.renmevex.laguindiamusic.AudioCacheLoader.broadcast.LOADED");
				i.putExtra("com.renmevex.laguindiamusic.extra.AUDIO_CACHE", cache);
			} catch (IOException | ClassNotFoundException e) {
				i.setAction("com.renmevex.laguindiamusic.AudioCacheLoader.broadcast.ERROR");
			}
		}
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME goes back with every outcome, so a receiver can tell which of several requested
		// loads answered.
		i.putExtra("com.renmevex.laguindiamusic.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
