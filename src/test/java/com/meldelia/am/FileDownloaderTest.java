package com.meldelia.am;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	static final String X = "com.meldelia.am.extra.", B = "com.meldelia.am.FileDownloader.broadcast.";
	HttpServer server;
	String base;
	File dir;
	final List<Intent> got = new ArrayList<>();
	final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			ex.getResponseHeaders().add("Content-Type", p.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			ex.sendResponseHeaders(p.equals("/bad") ? 404 : 200, p.equals("/slow.mp3") ? 0 : 11);
			ex.getResponseBody().write("hello audio".getBytes());
			ex.getResponseBody().flush();
			if (p.equals("/slow.mp3")) {
				entered.countDown();
				try { release.await(); } catch (InterruptedException e) { }
				ex.getResponseBody().write(new byte[100]);
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = Files.createTempDirectory("dl").toFile();
		AudioCacheServiceTest.reset();
		IntentFilter f = new IntentFilter();
		for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" ")) f.addAction(B + a);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { got.add(i); }
		}, f);
	}

	@After
	public void tearDown() {
		server.stop(0);
		AudioCacheServiceTest.reset();
	}

	Intent download(String path, String to) {
		return new Intent().putExtra(X + "FROM_URI", base + path).putExtra(X + "TO_PATH", to)
				.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
	}

	ServiceController<FileDownloader> start(Intent i) {
		return Robolectric.buildService(FileDownloader.class, i).create().startCommand(0, 1);
	}

	String actions() {
		StringBuilder s = new StringBuilder();
		for (Intent i : got) s.append(i.getAction().substring(B.length())).append(' ');
		return s.toString().trim();
	}

	@Test
	public void downloadsIntoFolderThenKeepsExistingFile() throws Exception {
		start(download("/a.mp3", dir.getPath()));
		AudioCacheServiceTest.await(() -> got.size() == 3);
		assertEquals("DOWNLOADING PROGRESS DOWNLOADED", actions());
		assertEquals(11, got.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(11, got.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
		File file = new File(dir, "a.mp3");
		assertEquals(file.getPath(), got.get(2).getStringExtra(X + "TO_PATH"));
		assertEquals("hello audio", Files.readString(file.toPath()));

		got.clear();
		Files.writeString(file.toPath(), "old");
		start(download("/a.mp3", file.getPath()).putExtra(X + "OVERWRITE", false));
		AudioCacheServiceTest.await(() -> got.size() == 1);
		assertEquals("DOWNLOADED", actions());
		assertEquals("old", Files.readString(file.toPath()));
	}

	@Test
	public void reportsErrorsAndLeavesNoFile() throws Exception {
		start(download("/a.mp3", null));
		AudioCacheServiceTest.await(() -> got.size() == 1);
		start(download("/bad", dir + "/bad"));
		AudioCacheServiceTest.await(() -> got.size() == 3);
		start(download("/page", dir + "/page"));
		AudioCacheServiceTest.await(() -> got.size() == 5);
		assertEquals("ERROR DOWNLOADING ERROR DOWNLOADING ERROR", actions());
		assertEquals("Invalid parameters", got.get(0).getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(got.get(2).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
		assertTrue(got.get(4).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		ServiceController<FileDownloader> c = start(download("/slow.mp3", dir.getPath()).putExtra(X + "TIMESTAMP", 5L));
		entered.await();
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", base + "/slow.mp3");
		// a cancel older than the download is ignored; one without a timestamp is not
		c.get().onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 4L), 0, 2);
		assertFalse(shadowOf(c.get()).isStoppedBySelf());
		c.get().onStartCommand(cancel, 0, 3);
		// the system's part: stopSelf destroys the service, which drops the queued cancel intents
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		release.countDown();
		AudioCacheServiceTest.await(() -> got.size() == 3);
		assertEquals("DOWNLOADING CANCELLED CANCELLED", actions());
		assertEquals(0, dir.list().length);
	}
}
