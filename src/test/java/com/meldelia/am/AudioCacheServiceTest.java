package com.meldelia.am;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The test plays the system's part: it runs the services that AudioCacheService starts. Logged
 * replies: AudioCache broadcasts by name, STATUS_CHANGE as the status in lower case.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String A = "com.meldelia.am.AudioCache.", X = "com.meldelia.am.extra.", F = "c.cache";
	HttpServer server;
	String base;
	Application app = RuntimeEnvironment.getApplication();
	AudioCacheService svc;
	final List<String> log = new ArrayList<>();
	final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			ex.sendResponseHeaders(p.equals("/bad.mp3") ? 500 : 200, 0);
			ex.getResponseBody().write("audio".getBytes());
			ex.getResponseBody().flush();
			if (p.equals("/slow.mp3")) {
				entered.countDown();
				try { release.await(); } catch (InterruptedException e) { }
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		reset();
		IntentFilter f = new IntentFilter();
		for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR".split(" "))
			f.addAction(A + "broadcast." + a);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				String a = i.getAction().substring(A.length() + 10);
				log.add(a.equals("STATUS_CHANGE") ? i.getStringExtra(X + "STATUS").toLowerCase() : a);
			}
		}, f);
		// as the screen does once bound
		svc = Robolectric.buildService(AudioCacheService.class).create().get();
		svc.setCurrentFile(F, true);
		drain();
		log.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
		reset();
	}

	/** Statics that outlive a test: the broadcast manager (with its receivers) and the maps. */
	static void reset() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
	}

	Intent next() { return shadowOf(app).getNextStartedService(); }

	ServiceController<? extends IntentService> start(Intent i) throws Exception {
		Class<? extends IntentService> c = Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class);
		return Robolectric.buildService(c, i).create().startCommand(0, 1);
	}

	/** Runs one started IntentService until its worker is idle. */
	void run(Intent i) throws Exception {
		ServiceController<? extends IntentService> c = start(i);
		shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
		c.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void drain() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = next()) != null; ) run(i);
	}

	/** Lets worker threads finish while the main looper runs what they post. */
	static void await(BooleanSupplier done) throws Exception {
		for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	String log() { return String.join(" ", log); }

	void write(String name, String url) throws Exception {
		AudioCacheMap m = new AudioCacheMap(null);
		m.setFilePath(url, "/x.mp3");
		m.setSaved(url, true);
		m.write(app, name);
	}

	AudioCacheMap read(String name) throws Exception {
		AudioCacheMap m = new AudioCacheMap(null);
		m.read(app, name);
		return m;
	}

	@Test
	public void cachesTrackThenSavesTheMap() throws Exception {
		String url = base + "t.mp3";
		svc.onStartCommand(new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", url), 0, 1);
		assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
		drain();
		assertEquals("queued downloading DOWNLOADING downloaded DOWNLOADED SAVED", log());
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertTrue(svc.isCached(url));
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		assertEquals(new File(music, "t.mp3").getPath(), svc.getFilePath(url));
		assertEquals("audio", Files.readString(Path.of(svc.getFilePath(url))));
		assertTrue(read(F).isCached(url));

		log.clear();
		assertTrue(svc.download(url));
		drain();
		assertEquals("ready ALREADY_IN_CACHE", log());
	}

	@Test
	public void deletesCachedTrack() throws Exception {
		String url = base + "t.mp3";
		svc.download(url);
		drain();
		String path = svc.getFilePath(url);
		log.clear();
		svc.onStartCommand(new Intent(A + "action.DELETE").putExtra(X + "FROM_URI", url), 0, 1);
		await(() -> log.contains("DELETED"));
		assertEquals("ready DELETED", log());
		assertFalse(new File(path).exists());
		assertFalse(svc.isCached(url));
		assertFalse(svc.deleteCachedFile(url));
	}

	@Test
	public void savesAlwaysOrOnlyIfChanged() throws Exception {
		Intent save = new Intent(A + "action.SAVE_CACHE"), ifChanged = new Intent(save).putExtra(X + "ONLY_IF_CHANGED", true);
		svc.onStartCommand(ifChanged, 0, 1);
		drain();
		svc.setStatus(base + "t.mp3", CacheItem.Status.READY);
		svc.onStartCommand(ifChanged, 0, 2);
		drain();
		svc.onStartCommand(ifChanged, 0, 3);
		drain();
		svc.onStartCommand(save, 0, 4);
		drain();
		assertEquals("ready SAVED SAVED", log());
		assertTrue(read(F).hasItem(base + "t.mp3"));
	}

	@Test
	public void loadsCacheFilesAndMergesAndDeletes() throws Exception {
		write("o.cache", base + "o.mp3");
		write("m.cache", base + "m.mp3");
		svc.setCurrentFile("o.cache", true);
		drain();
		svc.onStartCommand(new Intent(A + "action.LOAD_CACHE").putExtra(X + "FILENAME", "none.cache"), 0, 1);
		drain();
		assertEquals("LOADED ERROR", log());
		assertTrue(svc.isCached(base + "o.mp3"));
		assertEquals("/x.mp3", svc.getFilePath(base + "o.mp3"));

		run(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "m.cache").putExtra(X + "MERGE_AND_DELETE", true));
		await(() -> !app.getFileStreamPath("m.cache").exists());
		assertEquals("LOADED ERROR LOADED", log());
		assertTrue(svc.isCached(base + "o.mp3") && svc.isCached(base + "m.mp3"));
		assertTrue(AudioCacheService.wasNotFound(app, "m.cache"));
	}

	@Test
	public void downloadForAnotherCacheFileGoesIntoThatFile() throws Exception {
		String url = base + "t.mp3";
		svc.download(url);
		svc.setCurrentFile("b.cache", true);
		drain();
		assertTrue(log.contains("DOWNLOADED"));
		assertFalse(svc.hasItem(url));
		assertTrue(read(F).isCached(url));
		assertTrue(new File(read(F).getFilePath(url)).exists());
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void failedOrCancelledDownloadEndsForeground() throws Exception {
		String bad = base + "bad.mp3", slow = base + "slow.mp3";
		svc.download(bad);
		drain();
		assertEquals(CacheItem.Status.ERROR, svc.getItem(bad).status);
		assertTrue(shadowOf(svc).isForegroundStopped());

		svc.download(slow);
		assertFalse(shadowOf(svc).isForegroundStopped());
		ServiceController<? extends IntentService> c = start(next());
		entered.await();
		c.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", slow), 0, 2);
		c.destroy();
		release.countDown();
		await(() -> Collections.frequency(log, "cancelled") == 2);
		assertEquals(CacheItem.Status.CANCELLED, svc.getItem(slow).status);
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertFalse(new File(svc.getFilePath(slow)).exists());
	}

	@Test
	public void countsEachPendingUrlOnce() throws Exception {
		String a = base + "a.mp3";
		assertTrue(svc.download(a));
		assertTrue(svc.download(a));
		svc.download(base + "b.mp3");
		run(next());
		assertFalse(shadowOf(svc).isForegroundStopped());
		drain();
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertEquals("queued queued downloading DOWNLOADING downloaded DOWNLOADED"
				+ " downloading DOWNLOADING downloaded DOWNLOADED SAVED", log());
	}

	@Test
	public void takesDownloadsForTheCurrentFileOrKnownUrlsOnly() throws Exception {
		String dir = Files.createTempDirectory("m").toString(), a = base + "a.mp3", b = base + "b.mp3";
		Intent i = new Intent(app, FileDownloader.class).putExtra(X + "TO_PATH", dir);
		run(new Intent(i).putExtra(X + "FROM_URI", a).putExtra(X + "AUDIO_CACHE_FILENAME", F));
		run(new Intent(i).putExtra(X + "FROM_URI", b));
		drain();
		assertTrue(svc.isCached(a));
		assertFalse(svc.hasItem(b));
	}
}
