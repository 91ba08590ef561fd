/*
 * Subclasses supply only how the retriever opens the source; the base reads three tags in the
 * background and picks one of three main-thread outcomes.
 */
package com.torvilia.nehakakkar;

import android.media.MediaMetadataRetriever;

/**
 * Reads an audio file's artist, album and year tags. Tags found go to the DialogCallback; a file
 * without them runs noInfo, and one that cannot be read runs failed.
 */
abstract class FileInfoTask<Params> extends BaseInfoTask<Params, TrackInfo>
{
	private final DialogCallback callback;
	private final Runnable noInfo;
	private final Runnable failed;
	/**
	 * Set on the background thread and read in onPostExecute; it tells a read failure apart from a
	 * file with no tags, as both return null.
	 */
	private boolean readFailed;

	FileInfoTask(DialogCallback callback, Runnable noInfo, Runnable failed)
	{
		this.callback = callback;
		this.noInfo = noInfo;
		this.failed = failed;
	}

	/** Points the retriever at the file. */
	abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception;

	@Override
	@SafeVarargs
	protected final TrackInfo doInBackground(Params... sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			setDataSource(retriever, sources[0]);
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info.artist == null && info.album == null && info.year == null ? null : info;
		}
		catch (Exception e)
		{
			readFailed = true;
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (Exception e)
			{
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		if (readFailed)
			failed.run();
		else if (info == null)
			noInfo.run();
		else
			callback.onTrackInfo(info);
	}
}
