/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is also stored in shared
 * preferences, so the static query methods can read it from any context without a running service.
 * Loading reads a file through Playlist.PlaylistLoader and rejects it if it is too old. Expanding
 * builds a new playlist from four string-array resources, using the static currentPlaylist as the
 * template, and can then save it. Cancel intents are acted on in onStartCommand on the main
 * thread, which flips shared volatile state that the worker checks after each step.
 */
package com.meldelia.am;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio426337_PlaylistManager extends IntentService
{
	/**
	 * All action and broadcast names are built from this prefix, which getActionPrefix exposes to
	 * receivers.
	 */
	private static final String ACTION_PREFIX = "com.meldelia.am.Audio426337.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String STATUS_KEY = "STATUS";
	
	public static final String EXTRA_FILENAME = "com.meldelia.am.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.meldelia.am.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.meldelia.am.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldelia.am.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldelia.am.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.meldelia.am.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.meldelia.am.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldelia.am.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less accepts a playlist of any age. If the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldelia.am.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread. It mirrors the value
	 * that setStatus persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy change or cancel these on the main thread
	 * while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance for as long as the process lives, and loads,
	 * expansions and callers of the static accessors all share it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Null until onCreate, which runs before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio426337_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audio426337_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so a load started this way accepts the stored playlist however old it
	 * is.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
	    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
	        Audio426337_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	    return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, cancelled or marked FAILED. Only
	 * the fresh case builds a Playlist and notifies AudioService. On cancel or FAILED, no status
	 * is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try
			{
				// Taken before reading, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// How old is the playlist? Did we load it recently enough?
				if (!(loader.isCancelled() || (loader.state ==  Playlist.PlaylistLoader.State.FAILED)))
				{
					long age = now - loader.timestampMillis;
					// Example: with maxAge one day (86400000) and a timestamp two days old, age is
					// 172800000, so the result is STALE and null. A timestamp in the future gives
					// a negative age, which is also stale unless maxAge is zero or less.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) 
			{ setStatus(PlaylistStatus.NOT_FOUND); } 
			catch (IOException e) 
			{ e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		return playlist;
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * Writes the playlist to app-private storage, replacing any file of that name. Success sets
	 * SAVED, broadcasts the filename and returns early. A null playlist, a null or empty name, or
	 * any IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
			if ((filename != null) && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
				{
					try 
					{
						// The state moves RUNNING to DONE or FAILED so onDestroy can tell whether
						// work is in progress.
						loader.state = Playlist.PlaylistLoader.State.RUNNING;
						DataOutputStream dataOutputStream = null;
						try
						{
							dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
							loader.write(dataOutputStream);
						    loader.state = Playlist.PlaylistLoader.State.DONE;
						} 
						catch (IOException e) 
						{ 
							loader.state = Playlist.PlaylistLoader.State.FAILED;
							// Rethrown to the outer catch, which prints it and falls through to
							// ERROR_SAVING.
							throw(e); 
						}
						finally
						{
							// Flushes and closes even when the write failed. An IOException here
							// replaces any exception from the write.
							if(dataOutputStream != null)
								try 
								{ 	dataOutputStream.flush();
									dataOutputStream.close(); 
								} 
								catch (IOException e) { throw(e); }
						}

						// Reached only when both the write and the close succeeded.
						setStatus(PlaylistStatus.SAVED);
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent);
						return;
					}
					catch (IOException e) 
					{ e.printStackTrace(); }
				}
			}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The commit is synchronous, so a getStatus call made after this returns sees the new value.
	 * The stored value stays until the next call, even after the service stops.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Persist the status in shared preferences.
		SharedPreferences pref = getSharedPreferences("com.meldelia.am.Audio426337.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(STATUS_KEY, status.name());
				prefEditor.commit(); 
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancel happened. The
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.meldelia.am.Audio426337.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains(STATUS_KEY))
			{
				String statusName = pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	}

	/**
	 * Unknown actions and a null intent do nothing. Every load, expand and save outcome ends in
	 * exactly one status and at least one broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// newLoadIntent always supplies 0, so the one-day default applies only to intents
				// built elsewhere.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
																DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Stop if loading or expanding was cancelled.
					if ( cancelled || 
						  ((loader != null) && loader.isCancelled()) ||
						  ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Stale, missing, unreadable or FAILED loads reach here. Receivers get the
					// status, which stays LOADING for a FAILED state. Control then falls out of
					// the method.
					if (playlist == null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so a receiver calling getCurrentPlaylist sees
						// the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				}
			} 
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// Needs a playlist already loaded or set through setCurrentPlaylist. Without one,
				// it ends in ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				Playlist dynamicPlaylist = currentPlaylist;
				if (dynamicPlaylist != null)
				{
					playlistId = dynamicPlaylist.id;
					boolean saveAfterExpanding = false;
					// All four resource ids must be supplied, because the default 0 is not a
					// resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If save-after-expanding is set,
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, dynamicPlaylist.id);
						return;
					}
					else if (dynamicPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(dynamicPlaylist.id, 
									dynamicPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String [] titles = res.getStringArray(titlesResId);
								String [] descriptions = res.getStringArray(descriptionsResId);
								String [] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist inherits the template's source and tag
								// fields.
								expander.source = dynamicPlaylist.source;
								expander.artist = dynamicPlaylist.artist;
								expander.album = dynamicPlaylist.album;
								expander.genre = dynamicPlaylist.genre;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Catches a cancel that onStartCommand delivered while expand was running.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, dynamicPlaylist.id);
						return;
					}
					
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the template playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(dynamicPlaylist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
						return;
					}
				}
				// Reached when there is no current playlist, no Resources object, or expand
				// returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment, such as the result of the
				// last load or expansion.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
							intent.getStringExtra(EXTRA_FILENAME));			
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
			   	// Get the service to die so it doesn't continue
		        stopSelf();
			}
		}
		
		// Also queues the cancel intent itself, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The loader is left alone while SAVING, so a write in progress is not marked cancelled. A
	 * pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() 
	{
		// Cancel any load or expansion still in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
			if ((loader.state == Playlist.PlaylistLoader.State.PENDING) || (loader.state == Playlist.PlaylistLoader.State.RUNNING))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.State.PENDING) ||
				(expander.state == Playlist.PlaylistExpander.State.RUNNING)))
			expander.cancel();
		
		super.onDestroy();
	}
}
