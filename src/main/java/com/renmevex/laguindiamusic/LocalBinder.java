/*
 * onBind can return this, so a client in the same process calls the service object directly.
 */
package com.renmevex.laguindiamusic;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
