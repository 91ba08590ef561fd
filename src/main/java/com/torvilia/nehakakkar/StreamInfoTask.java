/*
 * Supplies a URL as the source for the shared metadata-reading task: FileInfoTask calls
 * setDataSource with its retriever and the URL, and an empty header map is passed.
 */
package com.torvilia.nehakakkar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
public class StreamInfoTask extends FileInfoTask<String>
{
	public StreamInfoTask(DialogCallback callback, Runnable noInfo, Runnable failed)
	{
		super(callback, noInfo, failed);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url)
	{
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
