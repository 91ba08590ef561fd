/*
 * Reads the chosen player type from the default shared preferences through one static method, and
 * the private constructor keeps the class from being instantiated.
 */
package com.torvilia.nehakakkar;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** The player type kept under PLAYER_TYPE in the default preferences; STREAM when unset. */
	public static PlayerType getPlayerType(Context context)
	{
		// valueOf throws IllegalArgumentException when the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
