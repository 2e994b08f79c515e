/*
 * Runs FileDownloader as a Robolectric service against a local HTTP server and checks the
 * broadcasts it sends plus the files left in a temp folder. setUp starts a handler that serves an
 * 11-byte body, answers /bad with 404, labels /page as text/html, and holds /slow.mp3 mid-stream
 * until the release latch opens. It also registers a receiver that records every FileDownloader
 * broadcast into got. Each test starts a download with start(download(...)), waits on the size of
 * got through AudioCacheServiceTest.await, then compares the bare action names that actions()
 * returns.
 */
package com.meldelia.am;

import static com.meldelia.am.FileDownloader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	static final String BROADCAST_PREFIX = "com.meldelia.am.FileDownloader.broadcast.";
	HttpServer server;
	String base;
	File folder;
	final List<Intent> got = new ArrayList<>();
	/**
	 * entered opens once the slow response has sent its first bytes, and release lets that handler
	 * finish; tearDown also opens release so a held handler thread is not left waiting.
	 */
	final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes HttpServer send a chunked body of unknown length, so slow.mp3
			// declares no total, while every other path declares exactly 11 bytes, the length of
			// "hello audio".
			exchange.sendResponseHeaders(path.equals("/bad") ? 404 : 200, path.equals("/slow.mp3") ? 0 : 11);
			exchange.getResponseBody().write("hello audio".getBytes());
			exchange.getResponseBody().flush();
			// The flush above has already delivered the first bytes, so the client is inside the
			// download while this handler blocks.
			if (path.equals("/slow.mp3")) {
				entered.countDown();
				try { release.await(); } catch (InterruptedException e) { }
				exchange.getResponseBody().write(new byte[100]);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		folder = Files.createTempDirectory("dl").toFile();
		AudioCacheServiceTest.reset();
		IntentFilter filter = new IntentFilter();
		// actions() strips this prefix off again, so the tests compare only these bare suffixes.
		for (String action : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" ")) filter.addAction(BROADCAST_PREFIX + action);
		// An intent matches only if all its categories are in the filter, so this lets broadcasts
		// that carry CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) { got.add(intent); }
		}, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		AudioCacheServiceTest.reset();
	}

	/**
	 * toPath may be a folder, where the file takes its name from the URI (a.mp3), a full file
	 * path, or null; text/html is refused, which /page triggers.
	 */
	Intent download(String path, String toPath) {
		return new Intent().putExtra(EXTRA_FROM_URI, base + path).putExtra(EXTRA_TO_PATH, toPath)
				.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(List.of("text/html")));
	}

	ServiceController<FileDownloader> start(Intent intent) {
		return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
	}

	String actions() {
		StringBuilder actions = new StringBuilder();
		// Every recorded action starts with the prefix, because the filter admits only those five
		// actions.
		for (Intent intent : got) actions.append(intent.getAction().substring(BROADCAST_PREFIX.length())).append(' ');
		return actions.toString().trim();
	}

	@Test
	public void downloadsIntoFolderThenKeepsExistingFile() throws Exception {
		start(download("/a.mp3", folder.getPath()));
		// The three broadcasts are DOWNLOADING, one PROGRESS reporting 11 of 11 bytes, and
		// DOWNLOADED carrying the resolved file path.
		AudioCacheServiceTest.await(() -> got.size() == 3);
		assertEquals("DOWNLOADING PROGRESS DOWNLOADED", actions());
		assertEquals(11, got.get(1).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
		assertEquals(11, got.get(1).getLongExtra(EXTRA_TOTAL_BYTES, 0));
		File file = new File(folder, "a.mp3");
		assertEquals(file.getPath(), got.get(2).getStringExtra(EXTRA_TO_PATH));
		assertEquals("hello audio", Files.readString(file.toPath()));

		got.clear();
		Files.writeString(file.toPath(), "old");
		// With overwrite off and the file present, only DOWNLOADED is sent and "old" stays
		// untouched.
		start(download("/a.mp3", file.getPath()).putExtra(EXTRA_OVERWRITE, false));
		AudioCacheServiceTest.await(() -> got.size() == 1);
		assertEquals("DOWNLOADED", actions());
		assertEquals("old", Files.readString(file.toPath()));
	}

	@Test
	public void reportsErrorsAndLeavesNoFile() throws Exception {
		// got is never cleared here, so the awaited counts are cumulative: 1 after this call, then
		// 3, then 5.
		start(download("/a.mp3", null));
		AudioCacheServiceTest.await(() -> got.size() == 1);
		start(download("/bad", folder + "/bad"));
		AudioCacheServiceTest.await(() -> got.size() == 3);
		start(download("/page", folder + "/page"));
		AudioCacheServiceTest.await(() -> got.size() == 5);
		assertEquals("ERROR DOWNLOADING ERROR DOWNLOADING ERROR", actions());
		assertEquals("Invalid parameters", got.get(0).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(got.get(2).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
		assertTrue(got.get(4).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
		// Neither the 404 nor the refused page leaves any file, whole or partial, in the folder.
		assertEquals(0, folder.list().length);
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		// This timestamp of 5 is compared with the cancel's timestamp of 4 sent below.
		ServiceController<FileDownloader> controller = start(download("/slow.mp3", folder.getPath()).putExtra(EXTRA_TIMESTAMP, 5L));
		// Blocks until the worker is inside the slow download.
		entered.await();
		Intent cancel = new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, base + "/slow.mp3");
		// a cancel older than the download is ignored; one without a timestamp is not
		controller.get().onStartCommand(new Intent(cancel).putExtra(EXTRA_TIMESTAMP, 4L), 0, 2);
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		controller.get().onStartCommand(cancel, 0, 3);
		// the queued download still runs, and the queued cancel intents download nothing
		controller.get().onStartCommand(download("/a.mp3", folder.getPath()), 0, 4);
		// checked while the worker is held in slow.mp3, before IntentService's own stopSelf(startId)
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		release.countDown();
		AudioCacheServiceTest.await(() -> got.size() == 6);
		// Only a.mp3 remains, so the cancelled slow.mp3 leaves no file.
		assertEquals("DOWNLOADING CANCELLED CANCELLED DOWNLOADING PROGRESS DOWNLOADED", actions());
		assertArrayEquals(new String[] { "a.mp3" }, folder.list());
		// one with no URI and no extras cancels all and stops the service; sent to a destroyed
		// instance, whose worker can no longer call stopSelf(startId)
		FileDownloader stopped = Robolectric.buildService(FileDownloader.class).create().destroy().get();
		stopped.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
		assertTrue(shadowOf(stopped).isStoppedBySelf());
	}
}
