/*
 * Shows the playlist as a list and acts on taps and long presses on its rows. onCreate builds the
 * list and starts and binds the cache service. It then registers playlistReceiver before asking
 * the playlist manager to load the playlist file: a NOT_LOADED reply makes the receiver set a new
 * playlist and ask for it to be expanded from resource arrays, and any other reply swaps in the
 * current items. A tap runs fetchTrackInfo, which opens dialog 3 with the blinker and picks one of
 * three paths by track type. Each path ends by filling the trackInfo fields, copying them into the
 * views, setting showingTrackInfo and opening dialog 2, and a long press caches or deletes the
 * row's file once the service is bound.
 */
package com.meldelia.am;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: lists the playlist, shows a tapped track's info in dialog 2 (dialog 3 blinks
 * while it is fetched), and caches or deletes a long-pressed track through AudioCacheService.
 */
public class Audio426337 extends Activity {

	/**
	 * The playlist file handed to the manager both for loading and for saving after an expansion.
	 */
	static final String PLAYLIST_FILENAME = "audio426337.playlist";
	/**
	 * The cache file the bound service is pointed at as soon as the connection comes up.
	 */
	static final String CACHE_FILENAME = "audio426337.cache";
	/**
	 * Half the blink period: the progress message flips every 500 ms, so one on-off cycle takes
	 * one second.
	 */
	private static final int BLINK_MILLIS = 500;

	/**
	 * Values for dialog 2's rows, set by the three track-info paths and copied into the views by
	 * applyTrackInfoToViews; an empty value hides its row.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * True from the moment dialog 2 is filled until its OK button is pressed; while false,
	 * updateTrackInfoState hides every row but the title.
	 */
	boolean showingTrackInfo;
	/** The last status page that could not be used, kept for error codes -1 and -3. */
	String lastBadHtml;

	/**
	 * Created while the activity is constructed on the main thread, so the blinker and
	 * ShowPlainTrackInfo, which are posted to it, run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starts empty so the adapter reports zero rows before the playlist arrives; on every LOADED
	 * or EXPANDED broadcast the reference is replaced, not copied.
	 */
	private List<AudioItem> items = new ArrayList<AudioItem>();
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
	/**
	 * Inflated once and reused by dialog 2, so its text views can be filled before the dialog is
	 * created or shown again.
	 */
	private View trackInfoView;
	private TextView titleView;
	private TextView artistView;
	private TextView albumView;
	private TextView yearView;
	private TextView shoutcastView;
	private TextView descriptionView;
	/**
	 * Reassigned each time dialog 3 is created; the blinker finds the message view through it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Null until the connection comes up and after it drops; the long-press handler and
	 * fetchTrackInfo check it before use.
	 */
	private AudioCacheService cacheService;

	/**
	 * Toggles the visibility of dialog 3's message and then reposts itself, so it keeps running
	 * until stopBlinkingTimer removes it; when the dialog or its message view is missing, it only
	 * reposts.
	 */
	private final Runnable blinker = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null) {
				View message = progressDialog.findViewById(android.R.id.message);
				if (message != null) {
					message.setVisibility(message.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
				}
			}
			handler.postDelayed(this, BLINK_MILLIS);
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to LocalBinder, so the service must run in this process and
			// return that kind of binder.
			cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			// Set on the main thread right after cacheService, so no long press can reach the
			// service before it has its file.
			cacheService.setCurrentFile(CACHE_FILENAME, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * Handles the three manager broadcasts registered in onCreate: NOT_LOADED builds a playlist
	 * and asks for it to be expanded, while LOADED and EXPANDED both take the manager's current
	 * items.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio426337_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// A new playlist is made current first; the expand request then names the four
				// resource arrays and asks for the result to be saved under PLAYLIST_FILENAME.
				Audio426337_PlaylistManager.setCurrentPlaylist(
						new Playlist.PlaylistExpander("audio426337", getString(R.string.app_name)).build());
				Intent expand = new Intent(Audio426337_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
						Audio426337.this, Audio426337_PlaylistManager.class);
				expand.putExtra(Audio426337_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio426337_files);
				expand.putExtra(Audio426337_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio426337_titles);
				expand.putExtra(Audio426337_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio426337_descriptions);
				expand.putExtra(Audio426337_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio426337_track_types);
				expand.putExtra(Audio426337_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expand.putExtra(Audio426337_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				// The adapter reads the field directly, so the field is replaced before
				// notifyDataSetChanged redraws the rows.
				items = Audio426337_PlaylistManager.getCurrentPlaylist().items;
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made in code: the support library's own R, which a layout file would need, is not in its AAR.
		DetachingRecyclerView listView = new DetachingRecyclerView(this);
		listView.setLayoutManager(new LinearLayoutManager(this));
		// Binds each row to items by position and sets both listeners again on every bind, so a
		// recycled view never keeps the item of the row it showed before.
		adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// An anonymous subclass, because ViewHolder is abstract; the rows use the
				// platform's two-line item layout.
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_2, parent, false)) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final AudioItem item = items.get(position);
				((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
				((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fetchTrackInfo(item);
					}
				});
				holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Does nothing until the service is bound; returning true consumes the
						// press either way, so no click follows it.
						if (cacheService != null) {
							// Toggles the file: a cached one is deleted, and otherwise a download
							// is requested.
							if (cacheService.isCached(item.file)) {
								cacheService.deleteCachedFile(item.file);
							} else {
								cacheService.download(item.file);
							}
						}
						return true;
					}
				});
			}

			@Override
			public int getItemCount() {
				return items.size();
			}
		};
		listView.setAdapter(adapter);
		setContentView(listView);

		// Inflated with no parent, because dialog 2 attaches it later through setView.
		trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		titleView = trackInfoView.findViewById(R.id.track_info_title);
		artistView = trackInfoView.findViewById(R.id.track_info_artist);
		albumView = trackInfoView.findViewById(R.id.track_info_album);
		yearView = trackInfoView.findViewById(R.id.track_info_year);
		shoutcastView = trackInfoView.findViewById(R.id.track_info_shoutcast);
		descriptionView = trackInfoView.findViewById(R.id.track_info_description);

		// Started as well as bound, so unbinding in onDestroy alone does not end the service.
		startService(new Intent("com.meldelia.am.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Registered before the load request is sent, so the reply cannot arrive before anyone is
		// listening.
		IntentFilter filter = new IntentFilter(Audio426337_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio426337_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio426337_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		// An intent matches only if the filter lists each of its categories, so this lets
		// broadcasts that carry CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio426337_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's registration and binding; stopping the blinker keeps the handler from
		// reposting into a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		stopBlinkingTimer();
		super.onDestroy();
	}

	/**
	 * Opens dialog 3 and starts the blinker, then routes by trackType: shoutcast is fetched on a
	 * new thread, file reads tags, and any other type posts ShowPlainTrackInfo, which runs after
	 * this call returns.
	 */
	void fetchTrackInfo(final AudioItem item) {
		showDialog(3);
		startBlinkingTimer();
		if ("shoutcast".equals(item.trackType)) {
			// The fetch runs off the main thread; a failure comes back through fetch's boolean
			// result, and the info through the listener.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!TrackInfoFetcher.fetch(item.file, new StreamInfoListener(Audio426337.this, item))) {
						runOnUiThread(new ShowTrackInfoError(Audio426337.this));
					}
				}
			}).start();
		} else if ("file".equals(item.trackType)) {
			String path = item.file;
			// While the service is unbound, tags are read from item.file itself.
			if (cacheService != null && cacheService.isCached(item.file)) {
				path = cacheService.getFilePath(item.file);
			}
			TrackTags.read(path, new TagsListener(this, item));
		} else {
			handler.post(new ShowPlainTrackInfo(this, item));
		}
	}

	/**
	 * Called off the main thread with a stream's info; shows it as TagsListener shows tags.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A stream with no title falls back to the playlist title; album and year are
				// blanked so values from an earlier file do not show.
				trackInfoTitle = TextUtils.isEmpty(trackInfo.title) ? item.title : trackInfo.title;
				trackInfoArtist = trackInfo.artist;
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoShoutcast = trackInfo.shoutcast;
				trackInfoDescription = item.description;
				// Dialog 3 is closed and the blinker stopped before dialog 2 opens, the same order
				// the other paths keep.
				removeDialog(3);
				stopBlinkingTimer();
				applyTrackInfoToViews();
				showingTrackInfo = true;
				updateTrackInfoState();
				showDialog(2);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is never removed, so the activity builds it once and keeps it; OK clears
		// showingTrackInfo for the next state update.
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
		if (id == 3) {
			// Dialog 3 is removed after every fetch, so each showDialog(3) builds a new
			// ProgressDialog, and progressDialog follows it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The artist, album, year and shoutcast rows are formatted through their string resources,
	 * while the title and description are set as they are.
	 */
	void applyTrackInfoToViews() {
		titleView.setText(trackInfoTitle);
		artistView.setText(getString(R.string.track_info_artist, trackInfoArtist));
		albumView.setText(getString(R.string.track_info_album, trackInfoAlbum));
		yearView.setText(getString(R.string.track_info_year, trackInfoYear));
		shoutcastView.setText(getString(R.string.track_info_shoutcast, trackInfoShoutcast));
		descriptionView.setText(trackInfoDescription);
	}

	/** Every row but the title shows only while the info is shown and its value is not empty. */
	void updateTrackInfoState() {
		showRow(artistView, trackInfoArtist);
		showRow(albumView, trackInfoAlbum);
		showRow(yearView, trackInfoYear);
		showRow(shoutcastView, trackInfoShoutcast);
		showRow(descriptionView, trackInfoDescription);
	}

	/**
	 * For example, an album of "" hides the album row even while showingTrackInfo is true.
	 */
	private void showRow(TextView view, String value) {
		view.setVisibility(showingTrackInfo && !TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);
	}

	void startBlinkingTimer() {
		// Any pending blink is removed first, so a second fetch never leaves two blinkers running.
		handler.removeCallbacks(blinker);
		handler.postDelayed(blinker, BLINK_MILLIS);
	}

	void stopBlinkingTimer() {
		handler.removeCallbacks(blinker);
	}

	/**
	 * Passes the fetched track info for this item on to the owner.
	 */
	static final class StreamInfoListener implements TrackInfoFetcher.Listener {
		final Audio426337 owner;
		final AudioItem item;

		StreamInfoListener(Audio426337 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Reached from the fetch thread; showTrackInfo moves the update onto the main thread.
			this.owner.showTrackInfo(this.item, trackInfo);
		}

		@Override
		public final void onError(String text, int code) {
			// Only these error codes keep the response text.
			switch (code) {
				case -3:
				case -1: {
					// Any other code leaves the previous lastBadHtml untouched.
					this.owner.lastBadHtml = text;
				}
			}
		}
	}

	/**
	 * Fills the fields from a file's tags, or blanks them when there are none, and opens dialog 2
	 * in the same order as showTrackInfo.
	 */
	static final class TagsListener implements TrackTagsListener {
		final Audio426337 owner;
		final AudioItem item;

		TagsListener(Audio426337 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTagsRead(TrackTags tags) {
			this.owner.removeDialog(3);
			this.owner.stopBlinkingTimer();
			// The title always comes from the playlist, never from the tags.
			this.owner.trackInfoTitle = this.item.title;
			// Null tags blank the fields, so values from an earlier track are not shown.
			if (tags != null) {
				this.owner.trackInfoArtist = tags.artist;
				this.owner.trackInfoAlbum = tags.album;
				this.owner.trackInfoYear = tags.year;
			}
			else {
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}

			// Blanked so an earlier stream's value does not stay in dialog 2.
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			// The views are filled before the flag, the state update and dialog 2, so the dialog opens
			// with this track's values.
			this.owner.applyTrackInfoToViews();
			this.owner.showingTrackInfo = true;
			this.owner.updateTrackInfoState();
			this.owner.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3, then opens dialog 2 with only the item's title and description, and every other
	 * field blank.
	 */
	static final class ShowPlainTrackInfo implements Runnable {
		final Audio426337 owner;
		final AudioItem item;

		ShowPlainTrackInfo(Audio426337 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			this.owner.stopBlinkingTimer();
			this.owner.trackInfoTitle = this.item.title;
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.applyTrackInfoToViews();
			this.owner.showingTrackInfo = true;
			this.owner.updateTrackInfoState();
			this.owner.showDialog(2);
		}
	}

	/**
	 * Posted to the main thread after a failed stream fetch; dialog 2 is not opened.
	 */
	static final class ShowTrackInfoError implements Runnable {
		final Audio426337 owner;

		ShowTrackInfoError(Audio426337 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			// Dialog 3 is closed first.
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
