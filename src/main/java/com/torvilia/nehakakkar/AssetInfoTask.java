/*
 * Feeds an asset's descriptor range to the MediaMetadataRetriever of FileInfoTask and closes the
 * descriptor afterwards.
 */
package com.torvilia.nehakakkar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file among the app's assets.
 */
public class AssetInfoTask extends FileInfoTask<AssetFileDescriptor>
{
	public AssetInfoTask(DialogCallback callback, Runnable noInfo, Runnable failed)
	{
		super(callback, noInfo, failed);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws Exception
	{
		try
		{
			// Offset and length pick this asset's bytes out of the packed file behind the
			// descriptor.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
		finally
		{
			asset.close();
		}
	}
}
