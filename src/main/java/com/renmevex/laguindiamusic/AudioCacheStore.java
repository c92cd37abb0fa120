/*
 * Lists the cache operations, each keyed by the source URI string, that AudioCacheMap implements.
 * In that implementation setters create an entry and reads do not, and only status changes reach
 * the listener set through setListener.
 */
package com.renmevex.laguindiamusic;

/**
 * The audio cache: one entry per URI, with its local file path, cached flag, status and progress.
 */
public interface AudioCacheStore {
	CacheItem getItem(String fromUri);
	String cacheDirectory();
	void setListener(CacheListener listener);
	void setProgress(String fileUri, int progress);
	void setProgressStatus(String fileUri, int progress, DownloadStatus status);
	void setStatus(String fileUri, DownloadStatus status);
	void setFilePath(String fileUri, String filePath);
	void setCached(String fileUri, boolean cacheState);
	boolean isCached(String fileUri);
	DownloadStatus getStatus(String fileUri);
	boolean contains(String fromUri);
	String getFilePath(String fileUri);
	String getLocalName(String fromUri);
	String createFilePath(String fromUri);
}
