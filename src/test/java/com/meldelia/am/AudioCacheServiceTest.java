/*
 * Robolectric tests of AudioCacheService, AudioCacheLoader and FileDownloader against a local HTTP
 * server. /bad.mp3 answers 500, /slow.mp3 holds the response open until release is counted down,
 * and every other path answers "audio". setUp binds the service to CACHE_FILENAME, drains, then
 * clears the log, so every test starts from a known cache file. run, drain and await step the main
 * looper and the started services by hand. reset clears statics, so tests never share receivers or
 * maps.
 */
package com.meldelia.am;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The test plays the system's part: it runs the services that AudioCacheService starts. Logged
 * replies: AudioCache broadcasts by name, STATUS_CHANGE as the status in lower case.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * These must match the service's action and extra names for the filter and the extras to work.
	 */
	static final String ACTION_PREFIX = "com.meldelia.am.AudioCache.", EXTRA_PREFIX = "com.meldelia.am.extra.",
			CACHE_FILENAME = "c.cache";
	HttpServer server;
	String base;
	Application app = RuntimeEnvironment.getApplication();
	AudioCacheService service;
	final List<String> log = new ArrayList<>();
	/**
	 * entered signals that /slow.mp3 is being served; release lets that response finish.
	 */
	final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Length 0 selects chunked encoding, so the flushed body reaches the client while the
			// slow request stays open.
			exchange.sendResponseHeaders(path.equals("/bad.mp3") ? 500 : 200, 0);
			exchange.getResponseBody().write("audio".getBytes());
			exchange.getResponseBody().flush();
			if (path.equals("/slow.mp3")) {
				entered.countDown();
				// Holds the handler thread until the test or tearDown counts release down.
				try { release.await(); } catch (InterruptedException e) { }
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		reset();
		IntentFilter filter = new IntentFilter();
		for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR".split(" "))
			filter.addAction(ACTION_PREFIX + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Drops the prefix plus "broadcast.", which is 10 characters, so
				// "…broadcast.DOWNLOADED" becomes "DOWNLOADED".
				String action = intent.getAction().substring(ACTION_PREFIX.length() + 10);
				// Status changes are logged in lower case, so "downloading" (a status) and
				// "DOWNLOADING" (a broadcast) stay distinct in one log.
				log.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA_PREFIX + "STATUS").toLowerCase() : action);
			}
		}, filter);
		// as the screen does once bound
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.setCurrentFile(CACHE_FILENAME, true);
		// Runs the load that setCurrentFile started; clearing the log afterwards hides its
		// replies.
		drain();
		log.clear();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		reset();
	}

	/** Statics that outlive a test: the broadcast manager (with its receivers) and the maps. */
	static void reset() {
		// Setting these private statics to null makes the next use build fresh instances.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
	}

	Intent next() { return shadowOf(app).getNextStartedService(); }

	ServiceController<? extends IntentService> start(Intent intent) throws Exception {
		// Started intents name their component, so the service class is loaded from its class
		// name.
		Class<? extends IntentService> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
	}

	/** Runs one started IntentService until its worker is idle. */
	void run(Intent intent) throws Exception {
		ServiceController<? extends IntentService> controller = start(intent);
		// Idles the IntentService's worker looper so onHandleIntent finishes before destroy.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void drain() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Each run may start further services, so the loop continues until next returns null.
		for (Intent intent; (intent = next()) != null; ) run(intent);
	}

	/** Lets worker threads finish while the main looper runs what they post. */
	static void await(BooleanSupplier done) throws Exception {
		// Up to 500 tries of 10 ms, about five seconds, before the final assert fails.
		for (int attempt = 0; attempt < 500 && !done.getAsBoolean(); attempt++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	String log() { return String.join(" ", log); }

	void write(String filename, String url) throws Exception {
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		// One saved entry with path "/x.mp3"; after loading it, the url must read as cached with
		// that path.
		cacheMap.setFilePath(url, "/x.mp3");
		cacheMap.setSaved(url, true);
		cacheMap.write(app, filename);
	}

	AudioCacheMap read(String filename) throws Exception {
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		cacheMap.read(app, filename);
		return cacheMap;
	}

	@Test
	public void cachesTrackThenSavesTheMap() throws Exception {
		String url = base + "t.mp3";
		service.onStartCommand(new Intent(ACTION_PREFIX + "action.DOWNLOAD").putExtra(EXTRA_PREFIX + "FROM_URI", url), 0, 1);
		// A download takes the foreground with the download notification until downloads end.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		drain();
		// Statuses queued, downloading and downloaded, each followed by its broadcast, then a
		// single SAVED for the map.
		assertEquals("queued downloading DOWNLOADING downloaded DOWNLOADED SAVED", log());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(service.isCached(url));
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		assertEquals(new File(music, "t.mp3").getPath(), service.getFilePath(url));
		assertEquals("audio", Files.readString(Path.of(service.getFilePath(url))));
		assertTrue(read(CACHE_FILENAME).isCached(url));

		log.clear();
		// A cached url returns true and only reports ALREADY_IN_CACHE; an empty url returns false
		// and starts nothing.
		assertTrue(service.download(url));
		assertFalse(service.download(""));
		drain();
		assertEquals("ready ALREADY_IN_CACHE", log());
		// neither took up the foreground again
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesCachedTrack() throws Exception {
		String url = base + "t.mp3";
		service.download(url);
		drain();
		String path = service.getFilePath(url);
		log.clear();
		service.onStartCommand(new Intent(ACTION_PREFIX + "action.DELETE").putExtra(EXTRA_PREFIX + "FROM_URI", url), 0, 1);
		// Deleting finishes on a worker thread, so the test polls the log.
		await(() -> log.contains("DELETED"));
		assertEquals("ready DELETED", log());
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		// Returns false once the url has nothing left to delete.
		assertFalse(service.deleteCachedFile(url));
	}

	@Test
	public void savesAlwaysOrOnlyIfChanged() throws Exception {
		Intent save = new Intent(ACTION_PREFIX + "action.SAVE_CACHE"),
				ifChanged = new Intent(save).putExtra(EXTRA_PREFIX + "ONLY_IF_CHANGED", true);
		// The map has not changed yet, so this save-if-changed logs nothing. Calls 2 and 3 each
		// save a change, call 4 saves nothing, and the unconditional save 5 always does: three
		// SAVED in all.
		service.onStartCommand(ifChanged, 0, 1);
		drain();
		service.setStatus(base + "t.mp3", CacheItem.Status.READY);
		service.onStartCommand(ifChanged, 0, 2);
		// a change made while the save runs is saved by the next one
		Thread.sleep(2);
		service.setStatus(base + "u.mp3", CacheItem.Status.READY);
		drain();
		service.onStartCommand(ifChanged, 0, 3);
		drain();
		service.onStartCommand(ifChanged, 0, 4);
		drain();
		service.onStartCommand(save, 0, 5);
		drain();
		assertEquals("ready ready SAVED SAVED SAVED", log());
		assertTrue(read(CACHE_FILENAME).hasItem(base + "t.mp3"));
	}

	@Test
	public void loadsCacheFilesAndMergesAndDeletes() throws Exception {
		write("o.cache", base + "o.mp3");
		write("m.cache", base + "m.mp3");
		service.setCurrentFile("o.cache", true);
		drain();
		// o.cache loads (LOADED), but a file that was never written gives ERROR.
		service.onStartCommand(new Intent(ACTION_PREFIX + "action.LOAD_CACHE").putExtra(EXTRA_PREFIX + "FILENAME", "none.cache"), 0, 1);
		drain();
		assertEquals("LOADED ERROR", log());
		assertTrue(service.isCached(base + "o.mp3"));
		assertEquals("/x.mp3", service.getFilePath(base + "o.mp3"));

		// MERGE_AND_DELETE adds m.cache's entries to the current map and then deletes m.cache,
		// after which wasNotFound reports it.
		run(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_PREFIX + "FILENAME", "m.cache")
				.putExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", true));
		await(() -> !app.getFileStreamPath("m.cache").exists());
		assertEquals("LOADED ERROR LOADED", log());
		assertTrue(service.isCached(base + "o.mp3") && service.isCached(base + "m.mp3"));
		assertTrue(AudioCacheService.wasNotFound(app, "m.cache"));
	}

	@Test
	public void downloadForAnotherCacheFileGoesIntoThatFile() throws Exception {
		String url = base + "t.mp3";
		service.download(url);
		// The current file changes before the download runs. The result goes into the file that
		// was current when the download was queued, not into b.cache.
		service.setCurrentFile("b.cache", true);
		drain();
		assertTrue(log.contains("DOWNLOADED"));
		assertFalse(service.hasItem(url));
		assertTrue(read(CACHE_FILENAME).isCached(url));
		assertTrue(new File(read(CACHE_FILENAME).getFilePath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedOrCancelledDownloadEndsForeground() throws Exception {
		String bad = base + "bad.mp3", slow = base + "slow.mp3";
		// A 500 answer leaves the item in ERROR and gives up the foreground.
		service.download(bad);
		drain();
		assertEquals(CacheItem.Status.ERROR, service.getItem(bad).status);
		assertTrue(shadowOf(service).isForegroundStopped());

		service.download(slow);
		assertFalse(shadowOf(service).isForegroundStopped());
		// Started by hand, so the test can cancel while the server holds /slow.mp3 open.
		ServiceController<? extends IntentService> controller = start(next());
		entered.await();
		// Sent straight to the running FileDownloader's onStartCommand while its worker is still
		// reading the slow response.
		controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA_PREFIX + "FROM_URI", slow), 0, 2);
		controller.destroy();
		release.countDown();
		await(() -> Collections.frequency(log, "cancelled") == 2);
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
		assertTrue(shadowOf(service).isForegroundStopped());
		// The partly downloaded file is removed when the download is cancelled.
		assertFalse(new File(service.getFilePath(slow)).exists());
	}

	@Test
	public void countsEachPendingUrlOnce() throws Exception {
		String firstUrl = base + "a.mp3";
		// A second request for a pending url still returns true but adds no second queued entry.
		// The log therefore holds one "queued" each for a and b, and the foreground lasts until
		// both are done.
		assertTrue(service.download(firstUrl));
		assertTrue(service.download(firstUrl));
		service.download(base + "b.mp3");
		run(next());
		// b is still pending after a's download, so the foreground stays.
		assertFalse(shadowOf(service).isForegroundStopped());
		drain();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("queued queued downloading DOWNLOADING downloaded DOWNLOADED"
				+ " downloading DOWNLOADING downloaded DOWNLOADED SAVED", log());
	}

	@Test
	public void takesDownloadsForTheCurrentFileOrKnownUrlsOnly() throws Exception {
		String folder = Files.createTempDirectory("m").toString(), currentFileUrl = base + "a.mp3", unknownUrl = base + "b.mp3";
		// The first download names the current cache file and is recorded there. The second names
		// no cache file and is not a url the service knows, so it is never added.
		Intent download = new Intent(app, FileDownloader.class).putExtra(EXTRA_PREFIX + "TO_PATH", folder);
		run(new Intent(download).putExtra(EXTRA_PREFIX + "FROM_URI", currentFileUrl)
				.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", CACHE_FILENAME));
		run(new Intent(download).putExtra(EXTRA_PREFIX + "FROM_URI", unknownUrl));
		drain();
		assertTrue(service.isCached(currentFileUrl));
		assertFalse(service.hasItem(unknownUrl));
	}
}
