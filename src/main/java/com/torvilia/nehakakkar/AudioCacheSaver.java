/*
 * Saves one registered cache index on the IntentService worker thread while in the foreground. A
 * name with no registered map is treated as an error, so ERROR covers both that case and a failed
 * write.
 */
package com.torvilia.nehakakkar;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME to that file; broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		try
		{
			if (map == null)
				throw new IOException("No cache index is registered as " + fileName);
			map.save(this, fileName);
			broadcast("SAVED", intent);
		}
		catch (IOException e)
		{
			broadcast("ERROR", intent);
		}
	}
}
