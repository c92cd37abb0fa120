/*
 * Keeps all cache entries in one HashMap keyed by source URI and serves as the AudioCacheStore
 * that the other code reads and writes. Setters go through item, which creates the entry on first
 * use; getters go through getItem, which never adds one, so only writes make contains true.
 * setStatus is the only setter that notifies the listener. The map crosses to other components as
 * a Parcel of its items, and reaches disk through the items field, which AudioCacheSaver and
 * AudioCacheLoader use directly.
 */
package com.renmevex.laguindiamusic;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The audio cache as a map from URI to CacheItem. A setter on an unknown URI adds its entry, a
 * getter on one gives the neutral value ("", false, NONE, an empty item). Each status change
 * reaches the listener, which is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-private so the loader and the saver can serialize the HashMap directly; each key
	 * equals the uri field of its item.
	 */
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	private CacheItem item(final String fileUri) {
		// CacheItem::new takes the key as its uri, so an entry made here always has its key and
		// its uri in step.
		return items.computeIfAbsent(fileUri, CacheItem::new);
	}

	@Override
	public CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// The empty item is a new object on each call and is never stored, so writing to its
		// fields leaves the map unchanged.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The app's own directory on external storage, which it writes without a permission.
	 */
	@Override
	public String cacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.renmevex.laguindiamusic/cache/audio").getPath();
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(final String fileUri, final int progress) {
		item(fileUri).progress = progress;
	}

	@Override
	public void setProgressStatus(final String fileUri, final int progress,
			final DownloadStatus status) {
		// Progress is set before the status, so a listener called from setStatus already sees the
		// new progress through getItem.
		setProgress(fileUri, progress);
		setStatus(fileUri, status);
	}

	@Override
	public void setStatus(final String fileUri, final DownloadStatus status) {
		item(fileUri).status = status;
		// With no listener the status is still stored; only the notification is skipped.
		if (listener != null)
			listener.onStatusChange(fileUri, status);
	}

	@Override
	public void setFilePath(final String fileUri, final String filePath) {
		item(fileUri).filePath = filePath;
	}

	@Override
	public void setCached(final String fileUri, final boolean cacheState) {
		item(fileUri).cached = cacheState;
	}

	@Override
	public boolean isCached(final String fileUri) {
		return getItem(fileUri).cached;
	}

	@Override
	public DownloadStatus getStatus(final String fileUri) {
		return getItem(fileUri).status;
	}

	@Override
	public boolean contains(final String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public String getFilePath(final String fileUri) {
		return getItem(fileUri).filePath;
	}

	/**
	 * A name-based UUID of the URI: the same for the same URI, distinct for distinct ones.
	 */
	@Override
	public String getLocalName(final String fromUri) {
		// nameUUIDFromBytes builds a version 3 UUID from an MD5 hash of the UTF-8 bytes, so the
		// name depends on nothing but the URI text.
		return UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Override
	public String createFilePath(final String fromUri) {
		// The file name is the 36-character UUID string of the URI, with no extension, placed
		// directly in cacheDirectory.
		return new File(cacheDirectory(), getLocalName(fromUri)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The items are written in HashMap order, which does not matter because createFromParcel
		// keys each item by its own uri.
		dest.writeTypedList(new ArrayList<CacheItem>(items.values()));
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			// If two parcelled items share a uri, the later one replaces the earlier.
			for (final CacheItem item : in.createTypedArrayList(CacheItem.CREATOR))
				map.items.put(item.uri, item);
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
