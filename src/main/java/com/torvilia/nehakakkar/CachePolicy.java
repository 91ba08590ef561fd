/*
 * Answers the cache's permission questions with fixed values: every check returns true, and the
 * private constructor keeps it from being instantiated.
 */
package com.torvilia.nehakakkar;

/**
 * What the audio cache may do: in this app caching and queued downloads are allowed.
 */
public final class CachePolicy
{
	private CachePolicy()
	{
	}

	/** New downloads and deletions may be made. */
	public static boolean isAllowed()
	{
		return true;
	}

	/** Downloaded files are kept and used. */
	public static boolean isCacheEnabled()
	{
		return true;
	}

	/** Queued downloads may start. */
	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
