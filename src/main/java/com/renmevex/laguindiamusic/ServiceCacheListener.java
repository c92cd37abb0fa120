/*
 * Set as the cache's listener, so that one status change reaches the broadcast first and then the
 * client's listener. The client listener is read on every change, so one that is set later is
 * still called.
 */
package com.renmevex.laguindiamusic;

/**
 * Sends each status change of the service's cache out as its STATUS_CHANGE broadcast, and on to
 * the listener that a client set with AudioCacheService.setListener.
 */
public class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(final String fileUri, final DownloadStatus status) {
		service.broadcastStatusChange(fileUri, status);
		if (service.listener != null)
			service.listener.onStatusChange(fileUri, status);
	}
}
