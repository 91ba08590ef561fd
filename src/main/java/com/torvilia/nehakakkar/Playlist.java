/*
 * Keeps an ordered list of AudioItems with a current index that next(), previous() and shuffle()
 * move, plus the repeat and shuffle modes that stepping obeys. Screens and the AudioService share
 * one Playlist object, so index and mode changes made by either are seen by both. PlaylistExpander
 * builds a list from a screen's arrays and build() copies it into a plain Playlist; PlaylistLoader
 * turns a list into JSON in the app's files and back. Both helpers run a PENDING, RUNNING, DONE or
 * FAILED state that a cancel from another thread can halt.
 */
package com.torvilia.nehakakkar;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and play modes. A playlist comes from a
 * PlaylistExpander (built from the screen's string arrays) or from a PlaylistLoader (read back
 * from the playlist file).
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the current track moves on: a person asked for it, or the track ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	/** Kept for the expanders the managers create: folders are listed through it. */
	private static Context appContext;

	/** The class name of the screen that owns the playlist. */
	public String id;
	/** The playlist's name, unique to its screen. */
	public String name;
	/** The asset folder that asset uris are relative to; empty for the assets' root. */
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/* Descriptive details, carried from a template to the list expanded from it. */
	public String title, author, description, copyright, language, category;
	public String artwork, artworkUrl, imageUrl, baseUrl, metadataUrl;
	public String sourceFolder, titleFolder, descriptionFolder, trackTypeFolder;
	public int showFrom, showTo, shuffleDepth, loadDepth;

	/**
	 * Package-private so the loader and expander fill it directly; list order is play order, and
	 * shuffle() reorders it in place.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Either -1 or a valid index, because setCurrentIndex turns anything else into -1.
	 */
	private int currentIndex = -1;

	/**
	 * True when the screen's tracks name a folder, which is expanded in the background by its
	 * playlist manager; other lists are built at once from the string arrays.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId)
	{
		appContext = context.getApplicationContext();
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		String[] files = resources.getStringArray(filesId);
		// Pairs types with files only up to the shorter array; one FOLDER type among them is
		// enough.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FOLDER)
				return true;
		return false;
	}

	/** Called before a screen's list is reconciled with the service's; a playlist keeps no shared state to bring up to date. */
	public static void sync()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The track at an index, or null for an index out of range. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the track at an index (its cache key), or null. */
	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** The current track's index, or -1 for none. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// No clamping: with 3 tracks, 5 or -2 both give -1, not the nearest end.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	/** The index of the same track, or -1. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(item))
				return i;
		return -1;
	}

	/** The index of the first track with this uri, or -1. */
	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		return -1;
	}

	/** Puts the tracks in a random order that begins with the current track. */
	public void shuffle()
	{
		// Taken before shuffling, as the index no longer points at it afterward. Example: [A, B,
		// C] with B current shuffles to [C, B, A], then B moves to the front: [B, C, A], index 0.
		// With no current track the index stays -1, and shuffleMode is left as it is.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
		{
			items.remove(current);
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the next track and returns it, or returns null where the list ends and does not
	 * repeat. A track that ends while one track repeats stays current.
	 */
	public AudioItem next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return null;
		// ONE_TRACK holds the track only when it ended; a MANUAL next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return getCurrentItem();
		// From -1 this is 0, the first track. At the last index, unless ALL_TRACKS wraps to 0, it
		// returns null and leaves the index unchanged.
		int next = currentIndex + 1;
		if (next >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return null;
			next = 0;
		}
		currentIndex = next;
		return items.get(next);
	}

	/** Moves to the previous track and returns it, or returns null at the start of a list that does not repeat. */
	public AudioItem previous()
	{
		if (items.isEmpty())
			return null;
		// From index 0 or -1 the result is negative: null unless ALL_TRACKS, which wraps to the
		// last track. ONE_TRACK has no effect here.
		int previous = currentIndex - 1;
		if (previous < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return null;
			previous = items.size() - 1;
		}
		currentIndex = previous;
		return items.get(previous);
	}

	/** The same playlist of the same screen, in this or another instance. */
	public boolean isSamePlaylist(Playlist other)
	{
		// Matches by id and name only, ignoring tracks; two playlists with both id and name null
		// count as the same.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
	}

	/** This very instance. */
	public boolean matches(Object other)
	{
		return this == other;
	}

	/** The same tracks in the same order, as when both are one instance. */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).matches(other.items.get(i)))
				return false;
		return true;
	}

	/**
	 * Copies template fields, tracks and index, but not playbackState. The AudioItem objects are
	 * shared; only the list holding them is new, as build() calls this on a fresh Playlist whose
	 * list is empty.
	 */
	private void copyFrom(Playlist other)
	{
		id = other.id;
		name = other.name;
		folder = other.folder;
		source = other.source;
		shuffleMode = other.shuffleMode;
		repeatMode = other.repeatMode;
		title = other.title;
		author = other.author;
		description = other.description;
		copyright = other.copyright;
		language = other.language;
		category = other.category;
		artwork = other.artwork;
		artworkUrl = other.artworkUrl;
		imageUrl = other.imageUrl;
		baseUrl = other.baseUrl;
		metadataUrl = other.metadataUrl;
		sourceFolder = other.sourceFolder;
		titleFolder = other.titleFolder;
		descriptionFolder = other.descriptionFolder;
		trackTypeFolder = other.trackTypeFolder;
		showFrom = other.showFrom;
		showTo = other.showTo;
		shuffleDepth = other.shuffleDepth;
		loadDepth = other.loadDepth;
		items.addAll(other.items);
		currentIndex = other.currentIndex;
	}

	/**
	 * Reads a playlist from, or saves one to, a file in the app's files folder. The file holds the
	 * playlist as JSON with the time it was saved.
	 */
	public static class PlaylistLoader
	{
		/**
		 * Only CANCELLED is final: moveTo refuses to leave it, so a cancelled load or save never
		 * ends in DONE or FAILED.
		 */
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load or save. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException. A file that is not a playlist
		 * leaves the loader failed.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			// Cancelled before it starts: returns without reading and without an exception.
			if (!moveTo(LoaderState.RUNNING))
				return;
			String text;
			try (InputStream in = context.openFileInput(fileName))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel stops reading midway; whatever is parsed afterward, moveTo refuses DONE
				// and FAILED, so the state stays CANCELLED.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					bytes.write(buffer, 0, n);
				text = bytes.toString("UTF-8");
			}
			catch (IOException e)
			{
				// FileNotFoundException is an IOException, so a missing file ends FAILED and is
				// rethrown.
				moveTo(LoaderState.FAILED);
				throw e;
			}
			try
			{
				// shuffleMode, repeatMode, tracks, saved and each track's uri and type are
				// required: a missing key throws JSONException and an unknown enum name throws
				// IllegalArgumentException, both ending FAILED without a throw. Other keys default
				// to null, or to -1 for currentIndex.
				JSONObject json = new JSONObject(text);
				Playlist loaded = new Playlist();
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.folder = json.optString("folder", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					loaded.items.add(item);
				}
				// Validated like any index: a saved 5 with 3 tracks becomes -1.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				timestamp = json.getLong("saved");
				// Assigned only after every field parsed, so a failed parse leaves playlist as it
				// was.
				playlist = loaded;
				moveTo(LoaderState.DONE);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				moveTo(LoaderState.FAILED);
			}
		}

		/** The playlist that was loaded. */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		/** Writes the playlist given to the constructor, stamped with the time now. */
		public void save(Context context, String fileName) throws IOException
		{
			if (!moveTo(LoaderState.RUNNING))
				return;
			try
			{
				JSONObject json = new JSONObject();
				json.put("saved", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				// JSONObject.put with a null value leaves the key out, so a track without a title
				// is saved without one and loads with title null through optString's fallback.
				for (AudioItem item : playlist.items)
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				json.put("tracks", tracks);
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				moveTo(LoaderState.DONE);
			}
			catch (JSONException e)
			{
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		/** Moves on unless cancelled; true if it did. */
		private synchronized boolean moveTo(LoaderState next)
		{
			if (state == LoaderState.CANCELLED)
				return false;
			state = next;
			return true;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Builds a playlist: the screen sets its template fields, then its four string arrays (files,
	 * titles, descriptions, types) are expanded into tracks, a folder into one track per file.
	 */
	public static class PlaylistExpander extends Playlist
	{
		/**
		 * Its own state, separate from the Playlist fields it inherits; the template fields are
		 * set on the expander itself before build().
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context)
		{
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/** Expands the given string-array resources. */
		public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** Adds the tracks of the four parallel arrays; build() gives null if a folder is missing or empty. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Unlike the loader's, this moveTo also refuses after FAILED, so a failure sticks and
			// later calls return at once; after DONE a second call appends more tracks.
			if (!moveTo(PlaylistLoader.LoaderState.RUNNING))
				return this;
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				// Shorter titles or descriptions give null; types must be at least as long as
				// files, as types[i] is read directly.
				String title = i < titles.length ? titles[i] : null;
				String description = i < descriptions.length ? descriptions[i] : null;
				AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
				if (type != AudioItem.TrackType.FOLDER)
				{
					items.add(new AudioItem(files[i], title, description, type));
					continue;
				}
				try
				{
					// Example: folder "songs" holding b.mp3 and a.mp3, with title "Hits", adds
					// "songs/a.mp3" titled "Hits: a", then "songs/b.mp3" titled "Hits: b"; the
					// regex drops only the last extension.
					String[] names = appContext.getAssets().list(files[i]);
					// A missing folder and an empty one are treated alike.
					if (names == null || names.length == 0)
						throw new IOException("No asset folder " + files[i]);
					Arrays.sort(names);
					for (String file : names)
						items.add(new AudioItem(files[i] + "/" + file,
								title + ": " + file.replaceFirst("\\.[^.]*$", ""), description, AudioItem.TrackType.ASSET));
				}
				catch (IOException e)
				{
					// Tracks added before the failure stay in items, but build() returns null.
					moveTo(PlaylistLoader.LoaderState.FAILED);
					return this;
				}
			}
			// After a cancel this move is refused and the state stays CANCELLED; build() still
			// copies the tracks added so far, as only FAILED gives null.
			moveTo(PlaylistLoader.LoaderState.DONE);
			return this;
		}

		/** The playlist with this template's fields and tracks; null after a failed expansion. */
		public Playlist build()
		{
			if (state == PlaylistLoader.LoaderState.FAILED)
				return null;
			Playlist playlist = new Playlist();
			playlist.copyFrom(this);
			return playlist;
		}

		/**
		 * Synchronized with moveTo, so a cancel cannot be overwritten by a move checked before it.
		 */
		public synchronized void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		private synchronized boolean moveTo(PlaylistLoader.LoaderState next)
		{
			if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED)
				return false;
			state = next;
			return true;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
