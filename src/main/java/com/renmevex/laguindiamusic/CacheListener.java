/*
 * AudioCacheMap.setStatus calls this after the new status is stored.
 */
package com.renmevex.laguindiamusic;

/**
 * Hears each status change of a cache entry.
 */
public interface CacheListener {
	void onStatusChange(String fileUri, DownloadStatus status);
}
