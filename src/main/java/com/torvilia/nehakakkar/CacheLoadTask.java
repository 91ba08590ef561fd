/*
 * Declares the callback the audio cache uses to report a track's new state.
 */
package com.torvilia.nehakakkar;

/**
 * The audio cache as its clients hold it.
 */
public interface CacheLoadTask
{
	/** Told of each change of a cached track's state. */
	interface StateListener
	{
		void onStateChanged(String filePath, CacheItem.CacheState state);
	}
}
