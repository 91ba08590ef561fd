/*
 * Subclasses read their inputs from extras named EXTRA plus a key and answer through broadcast.
 * The ones that write files call enterForeground from onCreate.
 */
package com.torvilia.nehakakkar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that do the audio cache's work (downloads, index files) on a worker thread and
 * report to AudioCacheService by local broadcast.
 */
abstract class AudioCacheWorker extends IntentService
{
	static final String EXTRA = "com.torvilia.nehakakkar.extra.";

	AudioCacheWorker(String name)
	{
		super(name);
	}

	/** Started with startForegroundService, so it shows the cache's quiet notification while it works. */
	void enterForeground()
	{
		startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
	}

	/** Sends action (after this service's broadcast prefix) with the extras of the given intent. */
	void broadcast(String action, Intent extras)
	{
		// The action is built from the runtime class. For example, AudioCacheSaver with SAVED
		// sends com.torvilia.nehakakkar.AudioCacheSaver.broadcast.SAVED, so receivers can filter
		// per worker.
		Intent intent = new Intent("com.torvilia.nehakakkar." + getClass().getSimpleName() + ".broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are echoed back, so a receiver can tell which file or key a
		// result is for. A request without extras sends a bare action.
		if (extras != null && extras.getExtras() != null)
			intent.putExtras(extras.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
