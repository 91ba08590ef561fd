/*
 * Carries one status-page reading as public fields filled by the page parser; the shared empty
 * instance marks a failed reading.
 */
package com.torvilia.nehakakkar;

/**
 * What a live stream's server reports of it: status, listeners, bitrate and the song playing.
 */
public class DownloadResult
{
	private static final DownloadResult EMPTY = new DownloadResult();

	/** Nonzero while the stream is up. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbps. */
	public int bitrate;
	private String streamTitle = "";

	/** The result that stands for no stream data; compared by identity. */
	public static DownloadResult empty()
	{
		return EMPTY;
	}

	/** The song now on the stream, or "". */
	public String getStreamTitle()
	{
		return streamTitle;
	}

	/**
	 * Package-private, for the page parser; storing null as "" keeps getStreamTitle non-null.
	 */
	void setStreamTitle(String title)
	{
		streamTitle = title == null ? "" : title;
	}
}
