/*
 * Checks AudioCacheService through a bound client: receiver registration on start, queries and
 * setters on entries, and status notification. The last test shows that after a save and a reload
 * replace the map, the client's listener still hears changes. That depends on the loaded map being
 * given a listener that forwards to the service.
 */
package com.renmevex.laguindiamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioCacheServiceTest extends AndroidHost {

	@Test
	public void startRegistersTheThreeReceiversOnce() throws Exception {
		final AudioCacheService service = start("START");
		// A second start reaches the same instance, so the three receivers counted below come from
		// a single registration.
		assertSame(service, start("SET_ITEM"));
		assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void boundClientQueriesAndSetsEntries() throws Exception {
		final AudioCacheService service = bind();
		// Queries on an unknown URI give the neutral values: false, NONE and "".
		assertFalse(service.contains("http://a"));
		assertEquals(DownloadStatus.NONE, service.getStatus("http://a"));
		assertEquals("", service.getFilePath("http://a"));

		service.setFilePath("http://a", service.createFilePath("http://a"));
		service.setCached("http://a", true);
		service.setProgressStatus("http://a", 40, DownloadStatus.DOWNLOADING);
		final CacheItem item = service.getItem("http://a");
		assertEquals(40, item.progress);
		assertTrue(service.contains("http://a") && service.isCached("http://a"));
		assertEquals(DownloadStatus.DOWNLOADING, service.getStatus("http://a"));
		assertEquals(new File(service.cacheDirectory(), service.getLocalName("http://a")).getPath(),
				service.getFilePath("http://a"));
		// Distinct URIs must map to distinct local names, or their files would share one path.
		assertNotEquals(service.getLocalName("http://a"), service.getLocalName("http://b"));
	}

	@Test
	public void listenerHearsStatusChangesAlsoAfterLoad() throws Exception {
		final AudioCacheService service = bind();
		final List<String> heard = new ArrayList<>();
		service.setListener((uri, status) -> heard.add(uri + " " + status));
		service.setStatus("http://a", DownloadStatus.QUEUED);
		// The broadcast carries the status as its enum name and the URI under FILE.
		assertEquals("QUEUED", sent("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://a", sent("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "FILE"));

		start("SAVE_CACHE");
		runUntil(() -> sent("SAVED").size() == 1);
		start("LOAD_CACHE");
		runUntil(() -> sent("LOADED").size() == 1);
		service.setStatus("http://a", DownloadStatus.READY);
		// Exactly two entries, because the reload itself passes no status change to the listener.
		assertEquals(List.of("http://a QUEUED", "http://a READY"), heard);
	}
}
