/*
 * Answers only from the active network. isAvailable needs context to be set first, and the tests
 * switch it off by clearing the active network.
 */
package com.renmevex.laguindiamusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. AudioCacheService hands it its Context in onCreate.
 */
public final class NetworkState {

	static Context context;

	public static boolean isAvailable() {
		final NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
