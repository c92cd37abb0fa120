/*
 * Receives the cache saver's outcomes and drives the save-then-load sequence that
 * AudioCacheService.switchFile starts. Only broadcasts whose FILENAME equals service.savingFile
 * are handled. Saved, cancelled and failed saves are each re-broadcast through the service, then
 * saving and savingFile are cleared. If a pendingFile is waiting it is loaded next, and that load
 * is attempted even when the save was cancelled or failed.
 */
package com.renmevex.laguindiamusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends
		BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String iaction = intent.getAction();
		if ("com.renmevex.laguindiamusic.AudioCacheSaver.broadcast.SAVED".equals(iaction)) {
			// only receive broadcast for the file we sent
			final String file = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME");
			if (file == null || !file.equals(service.savingFile))
				return;
			service.broadcastSaved(file);
			service.saving=false;
			service.savingFile = "";
			// Example: with "a" loaded, switchFile("b") sets pendingFile "b" and saves "a"; the
			// SAVED broadcast for "a" lands here and calls loadFile("b"). Emptying pendingFile
			// afterwards covers the case where loadFile returned early without clearing it.
			if (service.pendingFile != null && service.pendingFile.length()>0){
				service.loadFile(service.pendingFile);
				service.pendingFile = "";
			}
		} else	if ("com.renmevex.laguindiamusic.AudioCacheSaver.broadcast.CANCELLED".equals(iaction)) {
			// only receive broadcast for the file we sent
			final String file = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME");
			if (file == null || !file.equals(service.savingFile))
				return;
			service.broadcastCancelled(file);
			service.saving=false;
			service.savingFile = "";
			if (service.pendingFile != null && service.pendingFile.length()>0){
				service.loadFile(service.pendingFile);
				service.pendingFile = "";
			}
		} else	if ("com.renmevex.laguindiamusic.AudioCacheSaver.broadcast.ERROR".equals(iaction)) {
			// only receive broadcast for the file we sent
			final String file = intent.getStringExtra("com.renmevex.laguindiamusic.extra.FILENAME");
			if (file == null || !file.equals(service.savingFile))
				return;
			service.broadcastError();
			service.saving=false;
			service.savingFile = "";
			if (service.pendingFile != null && service.pendingFile.length()>0){
				service.loadFile(service.pendingFile);
				service.pendingFile = "";
			}
		}
	}
}
