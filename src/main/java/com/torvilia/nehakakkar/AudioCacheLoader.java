/*
 * Each intent names one index file, which is read with AudioCacheMap.load on the IntentService
 * worker thread and handed to AudioCacheService. The outcome is then broadcast with the request's
 * extras.
 */
package com.torvilia.nehakakkar;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME into the map registered under that name (a merge load
 * registers the map it read); broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		try
		{
			AudioCacheMap loaded = AudioCacheMap.load(this, fileName);
			// With MERGE_AND_DELETE set, any map already registered is ignored and the loaded map
			// is registered under fileName. Otherwise a registered map takes only the uris it
			// lacks.
			AudioCacheMap registered = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)
					? null : AudioCacheService.getCacheMap(fileName);
			// Entries added since the load began stay as they are.
			if (registered != null)
				registered.merge(loaded);
			else
				AudioCacheService.registerCacheMap(fileName, loaded);
			broadcast("LOADED", intent);
		}
		catch (FileNotFoundException e)
		{
			// This catch comes before the IOException one because FileNotFoundException is a
			// subclass of it.
			broadcast("FILE_NOT_FOUND", intent);
		}
		catch (IOException e)
		{
			broadcast("ERROR", intent);
		}
	}
}
