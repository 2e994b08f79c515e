/*
 * Robolectric tests of the Audio426337 screen: listing and saving the playlist, showing track info
 * by track type, TrackInfoFetcher's error codes, long-press caching and the Glide setup. setUp
 * clears the current playlist and the statics, binds the real AudioCacheService, and starts a
 * local HTTP server. That server returns the page field for /7.html and 1000 bytes of audio for
 * any other path. runStartedServices stands in for the system by running every service the app
 * starts until none is left, so tests call it after any step that may start one.
 */
package com.meldelia.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.a_2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio426337Test {

	private Application app;
	private HttpServer server;
	/**
	 * Set by a test before it fetches; the server's thread reads it when the request arrives.
	 */
	private String page = "";
	private AudioCacheService cacheService;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so clearing it makes each launch load or expand afresh.
		Audio426337_PlaylistManager.setCurrentPlaylist(null);
		// Resets the broadcast manager and the cache maps, which would otherwise carry over from
		// earlier tests.
		AudioCacheServiceTest.reset();
		// The system's part: binding hands the activity the real service's binder.
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		// Port 0 picks a free port; local() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Every path answers 200, so only the body and the content type tell the status
				// page apart from audio.
				byte[] body = exchange.getRequestURI().getPath().equals("/7.html") ? page.getBytes("UTF-8") : new byte[1000];
				exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().equals("/7.html") ? "text/html" : "audio/mpeg");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String local() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Plays the system's part: runs each service that the app started, until none is left. */
	private void runStartedServices() throws Exception {
		Intent intent;
		while (true) {
			// Idles first, so that work the main looper runs can start more services before the
			// queue is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if ((intent = shadowOf(app).getNextStartedService()) == null) {
				return;
			}
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioCacheService.class) {
				// Robolectric records the bind too; a bind starts nothing.
				if (intent.getAction() != null) {
					cacheService.onStartCommand(intent, 0, 1);
				}
			} else {
				// onHandleIntent is protected, so it is invoked by reflection, synchronously on
				// the test thread rather than on the service's worker looper.
				IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
		}
	}

	private static RecyclerView list(Audio426337 activity) {
		// The list is taken to be the first child of the content view.
		return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private List<String> rows(Audio426337 activity) {
		RecyclerView list = list(activity);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Each row reads "text1 | text2", for example "Morning | A track to keep offline".
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	private Audio426337 launch() throws Exception {
		Audio426337 activity = Robolectric.buildActivity(Audio426337.class).setup().get();
		runStartedServices();
		return activity;
	}

	@Test
	public void launchListsThePlaylistExpandsItOnceAndDropsTheAdapterOnExit() throws Exception {
		// With no saved file, the first launch expands the playlist and saves it, so the status is
		// SAVED.
		ActivityController<Audio426337> first = Robolectric.buildActivity(Audio426337.class).setup();
		runStartedServices();
		List<String> rows = rows(first.get());
		for (String row : rows) {
			System.out.println(row);
		}
		assertEquals(3, rows.size());
		assertEquals("Morning | A track to keep offline", rows.get(0));
		assertEquals(PlaylistStatus.SAVED, Audio426337_PlaylistManager.getStatus(app));
		RecyclerView list = list(first.get());
		assertTrue(list instanceof DetachingRecyclerView);
		first.pause().stop().destroy();
		assertNull(list.getAdapter());

		// Clearing the in-memory playlist forces the second launch to read the file the first one
		// saved. That gives FRESH and the same rows.
		Audio426337_PlaylistManager.setCurrentPlaylist(null);
		Audio426337 second = launch();
		assertEquals(PlaylistStatus.FRESH, Audio426337_PlaylistManager.getStatus(app));
		assertEquals(rows, rows(second));
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden row reads as null, so the expected lists hold null for each field that is not
		// shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Waits for dialog 2, then reads its rows (null for a hidden one) and closes it with its button. */
	private List<String> trackInfoShown() throws Exception {
		// The dialog can appear after a worker thread posts its result, so this polls until a
		// showing dialog has the title row.
		AudioCacheServiceTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.track_info_title) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> shown = new ArrayList<String>();
		for (int id : new int[] { R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
				R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description }) {
			shown.add(text(dialog, id));
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	@Test
	public void tappingARowShowsItsTrackInfoByTrackType() throws Exception {
		Audio426337 activity = launch();
		list(activity).getChildAt(2).performClick();
		// Row 2 is a live stream: only the title and the description are shown.
		assertEquals(java.util.Arrays.asList("Live Stream", null, null, null, null, "A live stream"), trackInfoShown());

		// Seeds Robolectric's retriever under the same URL and empty header map that TrackTags
		// uses for https sources, so artist is the only tag found.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("https://audio.example.com/tracks/morning.mp3",
				new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Band");
		list(activity).getChildAt(0).performClick();
		assertEquals(java.util.Arrays.asList("Morning", "Artist: Dawn Band", null, null, null, "A track to keep offline"),
				trackInfoShown());
		// A local path with nothing seeded yields null tags, so the artist, album and year rows
		// stay hidden.
		activity.fetchTrackInfo(new AudioItem("/sdcard/untagged.mp3", "Untagged", "No tags", "file"));
		assertEquals(java.util.Arrays.asList("Untagged", null, null, null, null, "No tags"), trackInfoShown());

		// Status 1 with current 3, max 100 and bitrate 128 gives the stream row, and the " - "
		// split gives the artist and the title.
		page = "<html><body>3,1,10,100,5,128,Some Artist - Some Song</body></html>";
		activity.fetchTrackInfo(new AudioItem(local() + "/;stream", "Radio", "A station", "shoutcast"));
		assertEquals(java.util.Arrays.asList("Some Song", "Artist: Some Artist", null, null,
				"Stream: 128 kbps, 3/100 listeners", "A station"), trackInfoShown());
	}

	@Test
	public void anUnreadableStatusPageClosesTheProgressAndToasts() throws Exception {
		final Audio426337 activity = launch();
		// Status 0 makes fetch report -3 with the page text; the screen is expected to close its
		// progress dialog, toast, and keep the page.
		page = "0,0,10,100,5,128,";
		activity.fetchTrackInfo(new AudioItem(local() + "/", "Radio", "A station", "shoutcast"));
		AudioCacheServiceTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog forgets the dialog without dismissing it, as Android would.
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals(page, activity.lastBadHtml);
	}

	@Test
	public void trackInfoFetcherReportsEachFailureByItsCode() throws Exception {
		final List<Object> errors = new ArrayList<Object>();
		TrackInfoFetcher.Listener listener = new TrackInfoFetcher.Listener() {
			@Override
			public void onTrackInfo(TrackInfo trackInfo) {
				errors.add(trackInfo);
			}

			@Override
			public void onError(String str, int i) {
				errors.add(i);
				errors.add(str);
			}
		};
		// Fewer than seven fields gives -1 with the page text.
		page = "not a status page";
		assertFalse(TrackInfoFetcher.fetch(local() + "/", listener));
		// All fields parse, but status 0 gives -3.
		page = "0,0,10,100,5,128,Off Air";
		assertFalse(TrackInfoFetcher.fetch(local() + "/", listener));
		// With the server stopped, connecting fails with -2. The exception message is not
		// compared, because subList stops before it.
		server.stop(0);
		assertFalse(TrackInfoFetcher.fetch(local() + "/", listener));
		assertEquals(java.util.Arrays.<Object>asList(-1, "not a status page", -3, "0,0,10,100,5,128,Off Air", -2),
				errors.subList(0, 5));
	}

	@Test
	public void longPressCachesATrackAndASecondLongPressDeletesIt() throws Exception {
		Audio426337 activity = launch();
		final String url = local() + "/track.mp3";
		// Swaps in a one-item playlist pointing at the local server, then broadcasts LOADED so the
		// screen rebuilds its rows.
		Audio426337_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("local", "Local")
				.expand(new String[] { url }, new String[] { "Track" }, new String[] { "" }, new String[] { "file" }).build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(Audio426337_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		// The first long press starts a download, and runStartedServices runs it, so the 1000-byte
		// body lands in the cache.
		list(activity).getChildAt(0).performLongClick();
		runStartedServices();
		assertTrue(cacheService.isCached(url));
		final File file = new File(cacheService.getFilePath(url));
		assertEquals(1000, file.length());

		// A second long press on a cached row deletes it; the deletion finishes off the test
		// thread, so the test polls for it.
		list(activity).getChildAt(0).performLongClick();
		AudioCacheServiceTest.await(() -> !file.exists() && !cacheService.isCached(url));
	}

	@Test
	public void glideConfigurationPrefersArgb8888() {
		f_2 builder = new f_2();
		new GlideConfiguration().a(builder);
		assertEquals(a_2.PREFER_ARGB_8888, builder.g);
	}
}
