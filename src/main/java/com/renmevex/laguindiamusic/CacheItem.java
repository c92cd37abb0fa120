/*
 * Holds one URI's cache state as public mutable fields that AudioCacheMap changes in place. The
 * parcel form and the serialized form carry the same five fields. writeToParcel writes them in a
 * fixed order, and createFromParcel must read them back in that same order.
 */
package com.renmevex.laguindiamusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One cache entry. It is Parcelable to travel inside an AudioCacheMap, and Serializable for the
 * cache file that AudioCacheSaver writes.
 */
public class CacheItem implements Parcelable, Serializable {

	/**
	 * Kept fixed so that saved cache files still load after compatible changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	public final String uri;
	public String filePath = "";
	public boolean cached;
	public DownloadStatus status = DownloadStatus.NONE;
	public int progress;

	public CacheItem(final String uri) {
		this.uri = uri;
	}

	/**
	 * What a missing entry reads as.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(uri);
		dest.writeString(filePath);
		dest.writeInt(cached ? 1 : 0);
		// The status travels as its name, so valueOf on the reading side depends on the enum
		// names, not on their order.
		dest.writeString(status.name());
		dest.writeInt(progress);
	}

	public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(final Parcel in) {
			final CacheItem item = new CacheItem(in.readString());
			item.filePath = in.readString();
			item.cached = in.readInt() != 0;
			item.status = DownloadStatus.valueOf(in.readString());
			item.progress = in.readInt();
			return item;
		}

		@Override
		public CacheItem[] newArray(final int size) {
			return new CacheItem[size];
		}
	};
}
