/*
 * Robolectric tests of Audio426337_PlaylistManager. Each intent is run straight through
 * onHandleIntent, and every reply broadcast is collected in replies. writePlaylist writes the same
 * binary layout that PlaylistLoader reads. describe and fromResources each flatten a playlist, or
 * the resource arrays, into one string that can be compared. The tests cover loading, expanding
 * then saving and reloading, saving, cancelling, staleness by age, and each error status.
 */
package com.meldelia.am;

import static com.meldelia.am.Audio426337_PlaylistManager.*;
import static com.meldelia.am.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio426337_PlaylistManagerTest
{
	private static final long DAY = 86400000L;
	/**
	 * Every reply in arrival order; run returns the last one.
	 */
	private final List<Intent> replies = new ArrayList<Intent>();
	private Application app;
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) { replies.add(intent); }
	};

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so it is cleared before each test.
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		// Needed for replies sent with CATEGORY_DEFAULT: an intent matches a filter only if the
		// filter holds every category the intent names.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String a : new String[] { BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR })
			filter.addAction(a);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/** Runs the intent as the system would; returns the last reply. */
	private Intent run(Intent intent)
	{
		// onHandleIntent runs on the test thread, so the work is finished when it returns; idling
		// then delivers the broadcasts queued on the main looper.
		Robolectric.buildService(Audio426337_PlaylistManager.class, intent).create().get()
				.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Throws IndexOutOfBoundsException if no reply arrived.
		return replies.get(replies.size() - 1);
	}

	private static Intent action(String name, String filename)
	{
		// Builds the action name from the manager's prefix; a null filename still sets the extra.
		return new Intent(getActionPrefix() + "action." + name).putExtra(EXTRA_FILENAME, filename);
	}

	private static Intent expand(String filename)
	{
		// Saving after expanding yields two replies, EXPANDED and then SAVED.
		return action("EXPAND", filename)
				.putExtra(EXTRA_FILES_RES_ID, R.array.audio426337_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.audio426337_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.audio426337_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.audio426337_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private void writePlaylist(String filename, long timestampMillis) throws Exception
	{
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
		DataOutputStream out = new DataOutputStream(app.openFileOutput(filename, 0));
		// Same order as PlaylistLoader.write: the timestamp, six strings, the item count, then
		// four strings per item.
		out.writeLong(timestampMillis);
		for (String s : new String[] { "pl", "Name", "src", "Artist", "Album", "Genre" })
			out.writeUTF(s);
		// Two items, so eight strings follow.
		out.writeInt(2);
		for (String s : new String[] { "a.mp3", "A", "first", "file", "http://b/", "B", "second",
				"shoutcast" })
			out.writeUTF(s);
		out.close();
	}

	private static void assertStatus(PlaylistStatus expected, String action, Intent reply)
	{
		assertEquals(action, reply.getAction());
		assertEquals(expected.name(), reply.getStringExtra(EXTRA_STATUS));
	}

	/** One "file title description trackType|" per item. */
	private static String describe(Playlist playlist)
	{
		String s = "";
		for (AudioItem i : playlist.items)
			s += i.file + " " + i.title + " " + i.description + " " + i.trackType + "|";
		return s;
	}

	private String fromResources()
	{
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.audio426337_files);
		String s = "";
		for (int i = 0; i < files.length; i++)
			s += files[i] + " " + res.getStringArray(R.array.audio426337_titles)[i] + " "
					+ res.getStringArray(R.array.audio426337_descriptions)[i] + " "
					+ res.getStringArray(R.array.audio426337_track_types)[i] + "|";
		return s;
	}

	@Test
	public void loadsASavedPlaylist() throws Exception
	{
		// A timestamp of now falls within any maximum age, so the status is FRESH.
		writePlaylist("p", System.currentTimeMillis());
		Intent reply = run(newLoadIntent(app, "p"));
		assertEquals(BROADCAST_PLAYLIST_LOADED, reply.getAction());
		assertEquals("pl", reply.getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals("Genre", getCurrentPlaylist().genre);
		assertEquals("a.mp3 A first file|http://b/ B second shoutcast|",
				describe(getCurrentPlaylist()));
		assertEquals(FRESH, getStatus(app));
	}

	@Test
	public void expandsFromResourcesThenSavesAndLoadsBack()
	{
		// The expand intent names no id, so the id in the EXPANDED reply and the name read back
		// later both come from this current playlist.
		setCurrentPlaylist(new Playlist.PlaylistExpander("audio426337", "App").build());
		assertEquals(BROADCAST_PLAYLIST_SAVED, run(expand("e")).getAction());
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, replies.get(0).getAction());
		assertEquals("audio426337", replies.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(fromResources(), describe(getCurrentPlaylist()));

		// Clearing makes the load read file "e" instead of reusing the playlist in memory.
		setCurrentPlaylist(null);
		assertEquals(BROADCAST_PLAYLIST_LOADED, run(newLoadIntent(app, "e")).getAction());
		assertEquals("App", getCurrentPlaylist().name);
		assertEquals(fromResources(), describe(getCurrentPlaylist()));
	}

	@Test
	public void savesTheCurrentPlaylist()
	{
		setCurrentPlaylist(new Playlist.PlaylistExpander("s", "S").build());
		Intent reply = run(action("SAVE", "s"));
		assertEquals(BROADCAST_PLAYLIST_SAVED, reply.getAction());
		assertEquals("s", reply.getStringExtra(EXTRA_FILENAME));
		assertEquals(SAVED, getStatus(app));
	}

	@Test
	public void cancelStopsLoadAndExpand() throws Exception
	{
		writePlaylist("p", System.currentTimeMillis());
		Intent cancel = action("CANCEL", null);
		Audio426337_PlaylistManager service =
				Robolectric.buildService(Audio426337_PlaylistManager.class, cancel).create().get();
		// The cancel goes through onStartCommand instead of being queued, so it already holds when
		// the load and the expand that follow run. Each of them replies with its own cancelled
		// status.
		service.onStartCommand(cancel, 0, 1);
		service.onHandleIntent(newLoadIntent(app, "p"));
		setCurrentPlaylist(new Playlist.PlaylistExpander("c", "C").build());
		service.onHandleIntent(expand(null));
		shadowOf(Looper.getMainLooper()).idle();
		assertStatus(CANCELLED_LOADING, BROADCAST_ERROR, replies.get(0));
		assertStatus(CANCELLED_EXPANDING, BROADCAST_ERROR, replies.get(1));
		assertEquals(2, replies.size());
		assertEquals(CANCELLED_EXPANDING, getStatus(service));
	}

	@Test
	public void playlistOlderThanMaxAgeIsStale() throws Exception
	{
		// One day and one hour old.
		writePlaylist("old", System.currentTimeMillis() - DAY - 3600000L);
		assertStatus(STALE, BROADCAST_PLAYLIST_NOT_LOADED,
				run(newLoadIntent(app, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, DAY)));
		// newLoadIntent's zero accepts any age.
		assertEquals(BROADCAST_PLAYLIST_LOADED, run(newLoadIntent(app, "old")).getAction());
	}

	@Test
	public void errorsAreReported()
	{
		// setUp cleared the current playlist, so the expand and save calls here run with none. A
		// file that was never written gives NOT_FOUND.
		assertStatus(NOT_FOUND, BROADCAST_PLAYLIST_NOT_LOADED, run(newLoadIntent(app, "none")));
		assertStatus(ERROR_LOADING, BROADCAST_ERROR, run(newLoadIntent(app, "")));
		assertStatus(ERROR_EXPANDING, BROADCAST_ERROR, run(expand("x")));
		assertStatus(ERROR_SAVING, BROADCAST_ERROR, run(action("SAVE", "x")));
	}
}
