package com.torvilia.nehakakkar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad
 * container empty.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/** Would load a banner into the container; shows nothing. */
	public static void loadBanner(Activity activity, LinearLayout container)
	{
	}

	/** Would refresh the ads when a screen restarts; does nothing. */
	public static void refresh()
	{
	}
}
