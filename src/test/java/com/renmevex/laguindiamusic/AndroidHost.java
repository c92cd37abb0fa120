/*
 * Base class for the Robolectric tests that stands in for the system around the services. service
 * resolves an intent through the package manager and keeps one instance per class name, so
 * repeated starts and binds reach the same object until stop drops it. runUntil drives the work:
 * it forwards every intent that services started to its service, idles the main looper so that
 * posted work and broadcasts run, and repeats until the condition holds or ten seconds pass. sent
 * reads back the recorded broadcasts by action.
 */
package com.renmevex.laguindiamusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the tests: creates each service from its manifest entry, once per class,
 * hands it the intents that start it, and delivers broadcasts on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidHost {

	static final String EXTRA = "com.renmevex.laguindiamusic.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<>();
	/**
	 * Incremented on each start, so every onStartCommand call gets a distinct startId.
	 */
	int startId;

	Service service(final Intent intent) throws Exception {
		// Because resolution goes through the package manager, a service must be declared in the
		// manifest for the tests to reach it.
		final String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		if (!services.containsKey(name))
			services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class))
					.create().get());
		return services.get(name);
	}

	Service start(final Intent intent) throws Exception {
		final Service service = service(intent);
		// Calls onStartCommand directly; a started intent runs only when a test calls this method
		// or runUntil forwards it.
		service.onStartCommand(intent, 0, ++startId);
		return service;
	}

	Intent action(final String action) {
		return new Intent(app, AudioCacheService.class)
				.setAction("com.renmevex.laguindiamusic.AudioCache.action." + action);
	}

	AudioCacheService start(final String action) throws Exception {
		return (AudioCacheService) start(action(action));
	}

	/** Binds as a client does, creating the service if needed. */
	@SuppressWarnings("unchecked")
	AudioCacheService bind() throws Exception {
		final Intent intent = new Intent(app, AudioCacheService.class);
		// Works only for services whose onBind returns a LocalBinder, as the cast requires.
		return ((LocalBinder<AudioCacheService>) service(intent).onBind(intent)).getService();
	}

	/** Destroys the service, so that the next start or bind makes a new one. */
	void stop(final Service service) {
		service.onDestroy();
		// Removing by value drops the instance under whatever name it was stored.
		services.values().remove(service);
	}

	/** Makes the device report no connected network. */
	void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Runs each service that was started and delivers broadcasts until done holds. */
	void runUntil(final BooleanSupplier done) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			// Drains every intent that services have started, so that work one service hands to
			// another gets to run.
			while ((started = shadowOf(app).getNextStartedService()) != null)
				start(started);
			// Idling the main looper delivers pending broadcasts and runs work posted to the main
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
			// The short pause gives download and worker threads time to make progress between
			// checks.
			Thread.sleep(10);
		}
	}

	/** The AudioCache broadcasts sent so far with this action. */
	List<Intent> sent(final String action) {
		return sent("AudioCache", action);
	}

	List<Intent> sent(final String sender, final String action) {
		final String name = "com.renmevex.laguindiamusic." + sender + ".broadcast." + action;
		// Actions are matched in full, so a SAVED from AudioCacheSaver and one from AudioCache are
		// told apart by their sender.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> name.equals(i.getAction())).collect(Collectors.toList());
	}
}
