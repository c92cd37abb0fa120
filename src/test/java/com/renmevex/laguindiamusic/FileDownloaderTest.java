/*
 * Runs real downloads through AudioCacheService and FileDownloader against a local HttpServer,
 * which records how often each path was requested and the last Accept header. Each path's body is
 * its own text, so a downloaded file can be compared byte for byte with body(path). The tests
 * cover two parallel downloads, the cache check that skips a refetch, refused content types and
 * status codes, requests refused before any download starts, and cancelling a slow transfer.
 */
package com.renmevex.laguindiamusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Serves "audio at PATH" on loopback: /slow* a byte every 50 ms, *.html as text/html, /missing* as
 * 404.
 */
public class FileDownloaderTest extends AndroidHost {

	HttpServer server;
	/**
	 * Written by server threads and read by the test thread, hence the concurrent map.
	 */
	final Map<String, Integer> requests = new ConcurrentHashMap<>();
	/**
	 * Holds the Accept header of the most recent request on any path.
	 */
	String accept;

	static byte[] body(final String path) {
		return ("audio at " + path).getBytes(StandardCharsets.UTF_8);
	}

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which uri reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// merge starts a path at 1 and adds 1 for each later request to it.
			requests.merge(path, 1, Integer::sum);
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is sent up front, so even a 404 carries a body; FileDownloader rejects it
			// on the status code before reading that body.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body(path).length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Writing and flushing one byte at a time makes a body arrive in many small reads.
				// For /slow.mp3 the 18 bytes of "audio at /slow.mp3" take about 900 ms, which
				// gives a cancel time to land.
				for (final byte b : body(path)) {
					out.write(b);
					out.flush();
					if (path.startsWith("/slow"))
						LockSupport.parkNanos(50_000_000);
				}
			}
		});
		// A cached pool lets a slow response and other requests be served at the same time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	String uri(final String path) {
		// Every URI in these tests is built here, so FROM_URI extras and cache keys compare equal
		// to it.
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	AudioCacheService download(final String path, final boolean overwrite, final boolean autoplay) throws Exception {
		// OVERWRITE and AUTOPLAY are passed as given; the tests below show OVERWRITE forcing a
		// cached URI to be fetched again.
		return (AudioCacheService) start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri(path))
				.putExtra(EXTRA + "OVERWRITE", overwrite).putExtra(EXTRA + "AUTOPLAY", autoplay));
	}

	Intent last(final String action, final String path) {
		final List<Intent> sent = new ArrayList<>(sent(action));
		// Keeps only broadcasts for this path's URI and takes the latest one; if there is none,
		// get(-1) throws.
		sent.removeIf(i -> !uri(path).equals(i.getStringExtra(EXTRA + "FROM_URI")));
		return sent.get(sent.size() - 1);
	}

	@Test
	public void downloadsTwoUrisIntoTheCache() throws Exception {
		final List<DownloadStatus> heard = new ArrayList<>();
		// The listener keeps only /a.mp3, so the statuses of /b.mp3, which interleave with them,
		// do not disturb the expected order.
		bind().setListener((uri, status) -> {
			if (uri.endsWith("/a.mp3"))
				heard.add(status);
		});
		download("/a.mp3", false, true);
		final AudioCacheService service = download("/b.mp3", false, false);
		// Both downloads run at the same time on their own threads, and the wait ends when both
		// have finished.
		runUntil(() -> sent("DOWNLOADED").size() == 2);

		for (final String path : new String[] {"/a.mp3", "/b.mp3"}) {
			final String toPath = service.getFilePath(uri(path));
			assertArrayEquals(body(path), Files.readAllBytes(Paths.get(toPath)));
			assertTrue(service.isCached(uri(path)));
			assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri(path)));
			// DOWNLOADING and DOWNLOADED carry the same TO_PATH that the cache records for the
			// URI.
			assertEquals(toPath, last("DOWNLOADING", path).getStringExtra(EXTRA + "TO_PATH"));
			assertEquals(toPath, last("DOWNLOADED", path).getStringExtra(EXTRA + "TO_PATH"));
		}
		assertTrue(last("DOWNLOADED", "/a.mp3").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertFalse(last("DOWNLOADED", "/b.mp3").getBooleanExtra(EXTRA + "AUTOPLAY", true));
		assertEquals(List.of(DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.DOWNLOADED), heard);
		assertEquals("audio/*", accept);
	}

	@Test
	public void cachedFileIsNotFetchedAgainUnlessOverwritten() throws Exception {
		final AudioCacheService service = download("/a.mp3", false, false);
		runUntil(() -> sent("DOWNLOADED").size() == 1);
		download("/a.mp3", false, true);
		// A repeat request without OVERWRITE is answered from the cache with ALREADY_IN_CACHE,
		// which keeps its AUTOPLAY, and the entry is set READY.
		assertEquals(service.getFilePath(uri("/a.mp3")), last("ALREADY_IN_CACHE", "/a.mp3").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(last("ALREADY_IN_CACHE", "/a.mp3").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertEquals(DownloadStatus.READY, service.getStatus(uri("/a.mp3")));
		// The server saw only the first request.
		assertEquals(1, (int) requests.get("/a.mp3"));

		// With OVERWRITE the cached file is fetched again, which raises the request count to 2.
		download("/a.mp3", true, false);
		runUntil(() -> sent("DOWNLOADED").size() == 2);
		assertEquals(2, (int) requests.get("/a.mp3"));
	}

	@Test
	public void refusedAnswersAndRequestsQueueNothing() throws Exception {
		download("/page.html", false, false);
		final AudioCacheService service = download("/missing.mp3", false, false);
		// The html page is served with status 200, so its ERROR comes from the type check; the
		// other path fails on its 404.
		runUntil(() -> sent("ERROR").size() == 2);
		for (final String path : new String[] {"/page.html", "/missing.mp3"}) {
			assertEquals(DownloadStatus.ERROR, service.getStatus(uri(path)));
			assertTrue(sent("ERROR").stream().anyMatch(i -> uri(path).equals(i.getStringExtra(EXTRA + "FILE"))
					&& i.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0));
		}

		// An empty URI is refused at once and adds no entry.
		assertFalse(service.downloadFile("", false, false));
		goOffline();
		// Offline, even a valid URI is refused before any entry is made.
		assertFalse(service.downloadFile(uri("/a.mp3"), false, false));
		assertFalse(service.contains(uri("/a.mp3")));
		assertFalse(service.contains(""));
	}

	@Test
	public void cancelStopsTheRunningTransfer() throws Exception {
		final AudioCacheService service = download("/slow.mp3", false, false);
		// Waiting for DOWNLOADING makes sure the transfer has started before the cancel.
		runUntil(() -> service.getStatus(uri("/slow.mp3")) == DownloadStatus.DOWNLOADING);
		// The slow body leaves the download thread reading when the cancel takes the URI out of
		// FileDownloader's running map, so its next check stops it.
		service.cancelDownload(uri("/slow.mp3"));
		runUntil(() -> service.getStatus(uri("/slow.mp3")) == DownloadStatus.CANCELLED);
		assertTrue(sent("DOWNLOADED").isEmpty());

		// Cancelling leaves the URI free, so a new request downloads the whole body.
		download("/slow.mp3", false, false);
		runUntil(() -> sent("DOWNLOADED").size() == 1);
		assertArrayEquals(body("/slow.mp3"), Files.readAllBytes(Paths.get(service.getFilePath(uri("/slow.mp3")))));
	}
}
