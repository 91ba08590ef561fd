/*
 * Each test builds one AppHost before creating its screen or service, then calls settle after each
 * step. The constructor mounts storage, fakes media durations, makes AsyncTask work run inline,
 * creates the two services and registers their binders for the exact intents the screens bind
 * with. settle then alternates idling the main looper with delivering the next started-service
 * intent: to the two created instances, or to a freshly built instance of any other IntentService.
 */
package com.torvilia.nehakakkar;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does what the Android system does for the app under Robolectric: runs its two bound services,
 * hands their binders to the screens that bind them, delivers every started service's intent,
 * mounts the shared storage and plays any track as three seconds of sound.
 */
final class AppHost
{
	final AudioService audio;
	final AudioCacheService cache;

	AppHost()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports a 3000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Background tasks run at once; their results wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = RuntimeEnvironment.getApplication();
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The screens bind the audio service with its START or PLAY intent.
		for (String action : new String[] { "START", "PLAY" })
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.torvilia.nehakakkar.audio.action." + action, null, context, AudioService.class),
					new ComponentName(context, AudioService.class), audio.onBind(null));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.torvilia.nehakakkar.AudioCache.action.START", null, context, AudioCacheService.class),
				new ComponentName(context, AudioCacheService.class), cache.onBind(null));
	}

	/** Answers a request to the test's web server, which stands for the tracks' remote servers. */
	static void reply(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().add("Content-Type", type);
		// The body length is announced up front as the content length, so the whole array must be
		// written before the stream closes.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Runs the main looper and every started service until nothing is left to do. */
	void settle() throws Exception
	{
		// Capped at 100 rounds so that services which keep starting each other cannot loop
		// forever; it returns as soon as idling leaves no started intent.
		for (int round = 0; round < 100; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started == null)
				return;
			String name = started.getComponent().getClassName();
			// The two created services get the intent directly, with the round number as start id;
			// any other class is taken to be an IntentService, built with the intent and run at
			// once, as for SetRingtoneService.
			if (name.equals(AudioService.class.getName()))
				audio.onStartCommand(started, 0, round);
			else if (name.equals(AudioCacheService.class.getName()))
				cache.onStartCommand(started, 0, round);
			else
				Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), started).create().handleIntent();
		}
	}
}
