/*
 * Mirrors FileDownloader progress into the service's cache and republishes it under AudioCache
 * actions. Each broadcast is keyed by FROM_URI; an absent or empty URI, or one the cache does not
 * contain, is dropped without any status change. DOWNLOADING and DOWNLOADED update the entry's
 * status and are re-sent with the TO_PATH reported by the downloader. CANCELLED only records the
 * status, while ERROR records it and then reports either a message-bearing or a generic error.
 */
package com.renmevex.laguindiamusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends
		BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String iaction = intent.getAction();
		if ("com.renmevex.laguindiamusic.FileDownloader.broadcast.DOWNLOADING".equals(iaction)) {
			final String fromUri = intent
					.getStringExtra("com.renmevex.laguindiamusic.extra.FROM_URI");
			if (fromUri == null || fromUri.length() <= 0)
				return;

			// ignore files that are not in the cache
			if (service.cache.contains(fromUri)) {
				final String fileName = intent
						.getStringExtra("com.renmevex.laguindiamusic.extra.TO_PATH");
				service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, fileName);
			}
		}
		// The four actions are distinct strings, so this plain if after the DOWNLOADING branch
		// behaves like an else-if.
		if ("com.renmevex.laguindiamusic.FileDownloader.broadcast.DOWNLOADED".equals(iaction)) {
			final String fromUri = intent
					.getStringExtra("com.renmevex.laguindiamusic.extra.FROM_URI");
			if (fromUri == null || fromUri.length() <= 0)
				return;

			// ignore files that are not in the cache
			if (service.cache.contains(fromUri)) {
				final String fileName = intent
						.getStringExtra("com.renmevex.laguindiamusic.extra.TO_PATH");
				// The cached flag is set before the status, so once the status reads DOWNLOADED
				// the entry already reports as cached. AUTOPLAY defaults to false when the
				// downloader leaves it out.
				service.cache.setCached(fromUri, true);
				service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);		
				final boolean autoplay = intent.getBooleanExtra("com.renmevex.laguindiamusic.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, fileName,autoplay);
			}
		} else if ("com.renmevex.laguindiamusic.FileDownloader.broadcast.CANCELLED".equals(iaction)) {
			final String fromUri = intent
					.getStringExtra("com.renmevex.laguindiamusic.extra.FROM_URI");
			if (fromUri == null || fromUri.length() <= 0)
				return;
			if (service.cache.contains(fromUri)) {		
				// No AudioCache broadcast is sent from this receiver for a cancel; only the
				// entry's status changes.
				service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);		
			}
		} else if ("com.renmevex.laguindiamusic.FileDownloader.broadcast.ERROR".equals(iaction)) {
			final String fromUri = intent
					.getStringExtra("com.renmevex.laguindiamusic.extra.FROM_URI");
			if (fromUri == null || fromUri.length() <= 0)
				return;

			if (service.cache.contains(fromUri)) {
				service.cache.setStatus(fromUri, DownloadStatus.ERROR);		
				final String message = intent
						.getStringExtra("com.renmevex.laguindiamusic.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE goes out with the URI as FILE; otherwise the generic
				// error with an empty FILE is sent.
				if (message != null && message.length() > 0)
					service.broadcastErrorMessage(fromUri, message);
				else
					service.broadcastError();
			}
		}
	}
}
