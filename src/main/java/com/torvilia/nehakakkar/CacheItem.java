/*
 * Holds one track's cache record as public fields that the cache code reads and writes directly;
 * state starts at NONE.
 */
package com.torvilia.nehakakkar;

/**
 * What the audio cache knows of one track, by its uri.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * One shared instance for every untracked uri, handed out by none().
	 */
	private static final CacheItem NONE = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** The file's name in the cache folder, or null before a download starts. */
	public String fileName;
	/** True while a downloaded copy is kept. */
	public boolean cached;
	/** Download progress, in percent. */
	public int progress;
	/** Where playback resumes, in ms. */
	public int position;

	/** The item of an untracked uri. */
	public static CacheItem none()
	{
		return NONE;
	}
}
