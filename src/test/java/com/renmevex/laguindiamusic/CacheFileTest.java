/*
 * Covers saving and loading the cache file through AudioCacheService, with AudioCacheSaver and
 * AudioCacheLoader doing the file work. await counts broadcasts for a single file name, since
 * saves and loads of several files may be under way at once. The tests show that an empty FILENAME
 * falls back to com.renmevex.laguindiamusic_cache.dat, and that a missing or unreadable file
 * leaves both the cache and loadedFile unchanged. They also show that switching files or
 * destroying the service first saves the loaded file.
 */
package com.renmevex.laguindiamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CacheFileTest extends AndroidHost {

	AudioCacheService command(final String action, final String filename) throws Exception {
		return (AudioCacheService) start(action(action).putExtra(EXTRA + "FILENAME", filename));
	}

	/** Runs until the service has sent action for filename n times. */
	void await(final String action, final String filename, final int n) throws Exception {
		runUntil(() -> sent(action).stream()
				.filter(i -> filename.equals(i.getStringExtra(EXTRA + "FILENAME"))).count() == n);
	}

	/** The service with a.dat saved and loaded, holding http://a. */
	AudioCacheService loadedA() throws Exception {
		final AudioCacheService service = bind();
		service.setCached("http://a", true);
		command("SAVE_CACHE", "a.dat");
		await("SAVED", "a.dat", 1);
		command("LOAD_CACHE", "a.dat");
		await("LOADED", "a.dat", 1);
		return service;
	}

	@Test
	public void newServiceLoadsWhatWasSaved() throws Exception {
		final AudioCacheService first = bind();
		first.setFilePath("http://a", "/music/a");
		first.setCached("http://a", true);
		first.setStatus("http://a", DownloadStatus.DOWNLOADED);
		first.setStatus("http://b", DownloadStatus.ERROR);
		// An empty file name selects the default file named in the await below.
		command("SAVE_CACHE", "");
		await("SAVED", "com.renmevex.laguindiamusic_cache.dat", 1);
		// Stopping drops the instance, so the next start creates a new service with an empty
		// cache.
		stop(first);

		final AudioCacheService second = start("LOAD_CACHE");
		await("LOADED", "com.renmevex.laguindiamusic_cache.dat", 1);
		assertEquals("/music/a", second.getFilePath("http://a"));
		assertTrue(second.isCached("http://a") && !second.isCached("http://b"));
		assertEquals(DownloadStatus.DOWNLOADED, second.getStatus("http://a"));
		assertEquals(DownloadStatus.ERROR, second.getStatus("http://b"));
	}

	@Test
	public void missingOrUnreadableFileKeepsTheCache() throws Exception {
		final AudioCacheService service = loadedA();
		command("LOAD_CACHE", "never.dat");
		await("CANCELLED", "never.dat", 1);
		Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), new byte[] {1, 2, 3});
		command("LOAD_CACHE", "bad.dat");
		runUntil(() -> sent("ERROR").size() == 1);
		assertTrue(service.isCached("http://a"));
		// loadedFile still names the last file that loaded successfully.
		assertEquals("a.dat", service.loadedFile);
	}

	@Test
	public void switchFileSavesTheLoadedFileThenLoadsTheNewOne() throws Exception {
		final AudioCacheService service = bind();
		service.setCached("http://b", true);
		command("SAVE_CACHE", "b.dat");
		await("SAVED", "b.dat", 1);
		loadedA().setCached("http://c", true);

		service.switchFile("b.dat");
		await("LOADED", "b.dat", 1);
		await("SAVED", "a.dat", 2);
		assertTrue(service.isCached("http://b"));
		assertFalse(service.contains("http://c"));
	}

	@Test
	public void destroySavesTheLoadedFileOnceMore() throws Exception {
		final AudioCacheService service = loadedA();
		service.setCached("http://c", true);
		stop(service);
		// Two saves by AudioCacheSaver: one from loadedA and one from the destroy.
		runUntil(() -> sent("AudioCacheSaver", "SAVED").size() == 2);
		command("LOAD_CACHE", "a.dat");
		await("LOADED", "a.dat", 2);
		assertTrue(bind().isCached("http://c"));
	}
}
