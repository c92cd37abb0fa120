/*
 * Listens for the cache loader's results and applies them to the owning AudioCacheService, reading
 * and writing its fields directly. Each result is matched against service.loadingFile, so a result
 * for any other file, or one without FILENAME, leaves the service untouched. A successful load
 * swaps in the loaded map, records it as loadedFile and clears a matching pendingFile. Every
 * matched outcome is re-broadcast under the service's own action, after which loading and
 * loadingFile are cleared so a later loadFile for the same name is not refused.
 */
package com.renmevex.laguindiamusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends
		BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String iaction = intent.getAction();
		if ("com.renmevex.laguindiamusic.AudioCacheLoader.broadcast.LOADED".equals(iaction)) {
			// only receive broadcasts intended for this file
			final String file = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME");
			if (file == null || !file.equals(service.loadingFile))
				return;
			
			service.loadedFile = file;
			AudioCacheMap c = intent.getParcelableExtra("com.renmevex.laguindiamusic.extra.AUDIO_CACHE"); 
			// The parcelled map replaces the service's whole cache reference, so the previous map
			// and any changes not yet saved from it are dropped here.
			service.cache = c;
			
			if (file.equals(service.pendingFile))
				service.pendingFile = "";
			
			// The new map gets its listener here; the ServiceCacheListener from onCreate was
			// attached to the map being replaced.
			c.setListener(new LoadedCacheListener(this));
			service.broadcastLoaded(file);
			service.loading=false;
			service.loadingFile = "";
		} else	if ("com.renmevex.laguindiamusic.AudioCacheLoader.broadcast.CANCELLED".equals(iaction)) {
			// only receive broadcasts intended for this file
			final String file = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME");
			if (file == null || !file.equals(service.loadingFile))
				return;
			service.broadcastCancelled(file);
			service.loading=false;
			service.loadingFile = "";
		} else	if ("com.renmevex.laguindiamusic.AudioCacheLoader.broadcast.ERROR".equals(iaction)) {
			// only receive broadcasts intended for this file
			final String file = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME");
			if (file == null || !file.equals(service.loadingFile))
				return;
			service.broadcastError();
			service.loading=false;
			service.loadingFile = "";
		}
	}
}
