/*
 * Exercises deleting a cached file through the DELETE action and through deleteCachedFile. cached
 * makes a real, empty file at the path the service would choose and marks the entry cached, so
 * each test starts from a state the service recognises.
 */
package com.renmevex.laguindiamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class CacheDeleteTest extends AndroidHost {

	/** A cached entry for uri whose file is there. */
	File cached(final AudioCacheService service, final String uri) throws Exception {
		final File file = new File(service.createFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		service.setFilePath(uri, file.getPath());
		service.setCached(uri, true);
		return file;
	}

	AudioCacheService delete(final String uri) throws Exception {
		return (AudioCacheService) start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		final AudioCacheService service = bind();
		final File a = cached(service, "http://a");
		final File b = cached(service, "http://b");
		// Deletion runs as a background task, so the test waits for the DELETED broadcast before
		// checking.
		delete("http://a");
		runUntil(() -> sent("DELETED").size() == 1);
		assertFalse(a.exists() || service.isCached("http://a"));
		assertEquals(DownloadStatus.READY, service.getStatus("http://a"));
		assertEquals("http://a", sent("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(a.getPath(), sent("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		// The other entry and its file stay as they were.
		assertTrue(b.exists() && service.isCached("http://b"));
	}

	@Test
	public void deleteOfMissingOrUncachedFile() throws Exception {
		final AudioCacheService service = bind();
		assertTrue(cached(service, "http://a").delete());
		// There is no runUntil here: when the file is already gone, the entry is reset at once and
		// no DELETED is sent.
		delete("http://a");
		assertFalse(service.isCached("http://a"));
		assertEquals(DownloadStatus.READY, service.getStatus("http://a"));

		// An unknown URI is refused and gains no entry.
		assertFalse(service.deleteCachedFile("http://b"));
		assertFalse(service.contains("http://b"));
		final File c = cached(service, "http://c");
		goOffline();
		// Offline, deleteCachedFile refuses even an existing cached file, which keeps both its
		// file and its cached flag.
		assertFalse(service.deleteCachedFile("http://c"));
		assertTrue(c.exists() && service.isCached("http://c"));
		assertTrue(sent("DELETED").isEmpty());
	}
}
