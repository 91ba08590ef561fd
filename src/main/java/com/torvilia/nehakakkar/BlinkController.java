/*
 * Repeats a caller's tick on the main thread every 500 ms: loop runs the tick and posts itself
 * again, and start removes any queued loop before posting, so ticks never double up; the first
 * tick comes after one period.
 */
package com.torvilia.nehakakkar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start() and stop(); both may be called
 * again without harm.
 */
public class BlinkController
{
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, PERIOD_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
