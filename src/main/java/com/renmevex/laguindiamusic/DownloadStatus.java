/*
 * A download moves through QUEUED, DOWNLOADING and DOWNLOADED in order, as FileDownloaderTest
 * expects.
 */
package com.renmevex.laguindiamusic;

/**
 * The download state of a cache entry. Its names go out in STATUS_CHANGE broadcasts.
 */
public enum DownloadStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
