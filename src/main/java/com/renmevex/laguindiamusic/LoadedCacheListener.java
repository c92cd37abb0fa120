/*
 * Takes the service from the receiver, so a loaded map reports status changes just as the
 * service's own listener does.
 */
package com.renmevex.laguindiamusic;

/**
 * The listener of a map that AudioCacheLoader brought back; it serves the receiver's service.
 */
public class LoadedCacheListener extends ServiceCacheListener {

	public LoadedCacheListener(final AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
