/*
 * Records a finished download in one cache index file. It uses the map registered under
 * AUDIO_CACHE_FILENAME if there is one, otherwise loads the file, otherwise starts empty. It then
 * marks KEY with its file name, cached and DOWNLOADED, and saves.
 */
package com.torvilia.nehakakkar;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache index AUDIO_CACHE_FILENAME, which is not the one
 * in use, and saves that file; broadcasts SAVED (with AUTOPLAY and AUTOPLAY_INTENT) or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		enterForeground();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					// Only a missing file starts an empty map. A file that cannot be read as an
					// index still ends in ERROR.
					map = new AudioCacheMap(null);
				}
			}
			// Only PATH's last name is kept; getPath later joins it to the cache folder.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, fileName);
			broadcast("SAVED", intent);
		}
		catch (IOException e)
		{
			broadcast("ERROR", intent);
		}
	}
}
