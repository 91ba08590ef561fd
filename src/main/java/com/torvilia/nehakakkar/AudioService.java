package com.torvilia.nehakakkar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** The running service, if any: the playlist managers reach it through the static hooks. */
	private static volatile AudioService instance;

	/** A playlist manager loaded a fresh playlist from its file. */
	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	/** A playlist manager expanded a playlist anew from this template. */
	static void onPlaylistExpanded(Playlist template)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
