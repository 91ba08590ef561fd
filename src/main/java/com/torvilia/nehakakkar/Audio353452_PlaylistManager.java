/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A load reads a file through
 * a loader, checks its age and stores the result in a static field. Expand and save both work on
 * that static playlist, so a load or setLoadedPlaylist has to come first. Each step records a
 * status in private shared preferences, and the static query methods read it back from other
 * components. A cancel arrives through onStartCommand on the main thread and reaches the worker
 * through volatile fields.
 */
package com.torvilia.nehakakkar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.torvilia.nehakakkar.Playlist.PlaylistExpander;
import com.torvilia.nehakakkar.Playlist.PlaylistLoader;
import com.torvilia.nehakakkar.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each status change is written before the matching broadcast is sent, so a receiver that calls
 * readStatus sees the new state.
 */
public class Audio353452_PlaylistManager extends IntentService {

	/**
	 * Extra keys used both for intents sent to the service and for the broadcasts it sends back.
	 * The resource ID extras read as 0 when absent, and the file name extra may be null.
	 */
	public final static String EXTRA_FILENAME = "com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.torvilia.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.torvilia.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = "com.torvilia.nehakakkar.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix returns so callers can match
	 * these action strings.
	 */
	private final static String ACTION_PREFIX = "com.torvilia.nehakakkar.Audio353452.PlaylistManager.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * This preferences file holds one key, the name of the last status set, so the status outlives
	 * a single service instance.
	 */
	private final static String PREFS_NAME =
			"com.torvilia.nehakakkar.Audio353452.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";

	/**
	 * Set only in onStartCommand when a cancel intent arrives, and never cleared, so it affects
	 * every later intent this instance handles. It is volatile because the main thread writes it
	 * and the worker thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save. onStartCommand and onDestroy read it from the
	 * main thread to mark it cancelled.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist stays available after the service stops and is shared with
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio353452_PlaylistManager() {
		super("Audio353452_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String playlistFile) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio353452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. The cancelled path leaves the
	 * status at LOADING; a failed load is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		store = new PlaylistLoader();
		try {
			// The time is taken before load, so the age is measured from when loading began, not
			// from when it ended.
			final long currentTimeMillis = System.currentTimeMillis();
			store.load(this, filename);
			if (store.isCancelled() || store.hasFailed()) {
				if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			final long age = currentTimeMillis - store.timestamp;
			// A positive limit rejects timestamps that are older than the limit and also
			// timestamps in the future. For maxAge 3,600,000 and a timestamp two hours back, age
			// is 7,200,000, so the result is STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			final Playlist playlist = store.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before the caller broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored. The stored string is a name written by
	 * setStatus, and valueOf turns it back into the constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN
								.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio353452_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null or empty input ends as ERROR_SAVING with an error broadcast, and the store is left
		// untouched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces store with a loader that wraps the playlist, so a cancel from onStartCommand
		// during saving marks this save loader.
		store = new PlaylistLoader(playlist);
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field that broadcastError reads, then persists the name. commit writes
	 * synchronously, so readStatus elsewhere sees the value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status along with whichever of the file name and playlist ID are non-null.
	 * Receivers tell failures apart by EXTRA_STATUS.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expansion counts as loading too.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and used by every broadcast; onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is still running or pending is marked cancelled unless a save is under way,
		// so destroying the service during a save lets the save go on.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isRunning() || store.isPending()))
			store.state = LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoading is true for the whole load, including the
				// empty-name branch until it switches to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86,400,000 ms.
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist because a cancelled loader returns null with the
					// status still LOADING. This turns that case into CANCELLED_LOADING rather
					// than a not-loaded broadcast.
					if (cancelled
							|| store != null && store.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is assigned before the broadcast, so a receiver
							// calling getLoadedPlaylist gets this playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, the last also
						// when the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the static playlist. With none loaded it ends as
				// ERROR_EXPANDING, and the error broadcast carries neither a file name nor an ID.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// This local shadows the static field of the same name. It holds the expanded
					// result until that result is copied into the field below.
					Playlist loadedPlaylist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int audioDescriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty name. A null name passes this
					// test and then fails in savePlaylist as ERROR_SAVING.
					final boolean save =
							!"".equals(filename)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Copies the source playlist's metadata onto the expander, then builds
							// a new playlist from four resource arrays whose IDs come from the
							// intent.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(audioTitlesResId);
								final String[] descriptions = res.getStringArray(audioDescriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								loadedPlaylist = expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during expand makes the expander report
					// cancelled, and that takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (loadedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Qualified with the class name because the local variable hides the
							// static field.
							Audio353452_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs within the same intent after the expanded broadcast, so
						// receivers see EXPANDED before SAVING and SAVED.
						if (save)
							savePlaylist(loadedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the input is checked. savePlaylist sets it again for valid
				// input, or replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because the worker handles one intent at a
			// time. A queued cancel would only be reached after the running load or expand
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf asks the service to stop, and onDestroy then also cancels a loader or
				// expander that is still running.
				stopSelf();
			}
		}
		// The cancel intent is still queued as usual, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
