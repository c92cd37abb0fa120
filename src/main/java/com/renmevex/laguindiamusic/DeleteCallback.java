/*
 * Carries the URI and the path of one deletion to the main thread, where CacheDeleteTask calls
 * onResult with null or with an error text. On success the entry is updated through the service
 * before the broadcast goes out, so a receiver of DELETED already sees the new state.
 */
package com.renmevex.laguindiamusic;

/**
 * Applies the outcome of a CacheDeleteTask. A deleted file leaves its entry not cached and READY,
 * and goes out as DELETED; a file that could not be deleted keeps its entry cached and goes out as
 * an error with its message.
 */
public class DeleteCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;

	public DeleteCallback(final AudioCacheService service, final String fromUri,
			final String filePath) {
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	final void onResult(final String error) {
		if (error == null) {
			service.setCached(fromUri, false);
			service.setStatus(fromUri, DownloadStatus.READY);
			service.broadcastDeleted(fromUri, filePath);
		} else
			service.broadcastErrorMessage(filePath, error);
	}
}
