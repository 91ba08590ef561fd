/*
 * Holds one CacheItem per uri key. getItem reads without ever adding an entry or returning null,
 * while the setters create entries through item. save and load turn the whole map into one JSON
 * object keyed by uri and back.
 */
package com.torvilia.nehakakkar;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's index: a CacheItem for each tracked uri. The downloaded files live in one
 * folder of the shared storage. Saved to and loaded from a cache file as JSON.
 */
public class AudioCacheMap
{
	/** Told when a cached file was deleted, or could not be. */
	public interface DeleteListener
	{
		void onDeleteResult(String key, String path, boolean success);
	}

	/** A map that stands for none. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	/**
	 * Told of each setState call when set. A map built by load starts without one.
	 */
	public CacheLoadTask.StateListener statusListener;

	/**
	 * ConcurrentHashMap rejects null keys, so item and every setter throw on a null key. getItem
	 * and isTracked check for null first.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Get-or-create: any setter makes the uri tracked, and the fields it does not set keep
	 * CacheItem's defaults.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Adds the other map's entries, keeping this map's own where both track a uri. */
	public void merge(AudioCacheMap other)
	{
		// The other map's CacheItem objects go in as they are, so both maps share them. Example:
		// this holds a and other holds a and b; afterwards this keeps its own a and gains other's
		// b.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			if (!items.containsKey(entry.getKey()))
				items.put(entry.getKey(), entry.getValue());
	}

	public boolean isTracked(String key)
	{
		return key != null && items.containsKey(key);
	}

	/** True when a downloaded copy of the uri is kept. */
	public boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	/** The item of a uri, or CacheItem.none(). */
	public CacheItem getItem(String key)
	{
		// A null or untracked key gives CacheItem.none(), so isCached and getState never fail on
		// it.
		CacheItem item = key == null ? null : items.get(key);
		return item == null ? CacheItem.none() : item;
	}

	public CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public void setState(String key, CacheItem.CacheState state)
	{
		item(key).state = state;
		if (statusListener != null)
			statusListener.onStateChanged(key, state);
	}

	public void setDownloaded(String key, boolean downloaded)
	{
		item(key).cached = downloaded;
	}

	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public void setPosition(String key, int position)
	{
		item(key).position = position;
	}

	public void setFileName(String key, String name)
	{
		item(key).fileName = name;
	}

	/** The cache folder, made if missing. */
	public static String getDirectory()
	{
		// mkdirs runs on every call and its result is not checked, so the path is returned whether
		// or not the folder exists.
		File directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.torvilia.nehakakkar/files/audio_cache");
		directory.mkdirs();
		return directory.getAbsolutePath();
	}

	/** The full path of a file name in the cache folder. */
	public static String getFilePath(String fileName)
	{
		return new File(getDirectory(), fileName).getAbsolutePath();
	}

	/** Where a downloaded copy of the uri is kept. */
	public static File getCacheFile(String key)
	{
		return new File(getFilePath(generateFileName(key)));
	}

	/** The full path of the uri's file, or "" before it has one. */
	public String getPath(String key)
	{
		// Uses the stored fileName, which AudioCacheUpdater takes from the downloaded file. It
		// need not match generateFileName's name.
		String fileName = getItem(key).fileName;
		return fileName == null ? "" : getFilePath(fileName);
	}

	/** A file name that stands for the uri alone, with the uri's extension. */
	public static String generateFileName(String key)
	{
		String path = android.net.Uri.parse(key).getLastPathSegment();
		// The extension comes from the last path segment when a dot follows its first character.
		// song.mp3 gives .mp3, while .hidden and noext give none.
		String extension = path != null && path.lastIndexOf('.') > 0 ? path.substring(path.lastIndexOf('.')) : "";
		try
		{
			StringBuilder name = new StringBuilder();
			// SHA-1 of the key's UTF-8 bytes, two lower-case hex digits per byte, so the name is
			// always 40 characters plus the extension.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8")))
				name.append(String.format("%02x", b));
			return name + extension;
		}
		catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Writes the index to a cache file in the app's files folder, as JSON. */
	public void save(Context context, String fileName) throws IOException
	{
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				// JSONObject.put drops a null fileName, and load reads the missing key back as
				// null through optString's fallback.
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
						.put("cached", item.cached).put("progress", item.progress).put("position", item.position));
			}
			out.write(json.toString().getBytes("UTF-8"));
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/** Reads a cache file; a missing one throws FileNotFoundException, one that is no index IOException. */
	public static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		// A missing file throws FileNotFoundException from openFileInput, outside the catch below.
		// AudioCacheLoader reports that case separately.
		try (InputStream in = context.openFileInput(fileName))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
			AudioCacheMap map = new AudioCacheMap(null);
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = map.item(key);
				// state is required: a missing one throws JSONException and an unknown name throws
				// IllegalArgumentException, and both are rethrown as IOException. The other fields
				// default to null, false and 0.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.fileName = entry.optString("fileName", null);
				item.cached = entry.optBoolean("cached");
				item.progress = entry.optInt("progress");
				item.position = entry.optInt("position");
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Not a cache index: " + fileName, e);
		}
	}
}
