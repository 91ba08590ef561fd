/*
 * Drives AudioCacheService through its start intents against an HttpServer on this machine, which
 * serves a 100000-byte song and an HTML page, and records the cache broadcasts. Each step sends an
 * action, lets AppHost run the looper and the started services, and then inspects the action names
 * with their prefix cut off. The first test follows one download through reuse, saving the index
 * to a cache file, reloading it in a new service instance and deletion. The second test checks the
 * error broadcast for a wrong content type and for a refused connection.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache service driven by its intents against an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String EXTRA = "com.torvilia.nehakakkar.extra.";
	private static final byte[] SONG = new byte[100000];

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private AppHost host;
	private String base;

	@Before
	public void start() throws Exception
	{
		host = new AppHost();
		// The bytes count up modulo 256, so a truncated or shifted download fails the byte-by-byte
		// comparison.
		for (int i = 0; i < SONG.length; i++)
			SONG[i] = (byte) i;
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> AppHost.reply(exchange, "audio/mpeg", SONG));
		server.createContext("/page", exchange -> AppHost.reply(exchange, "text/html", "<html></html>".getBytes()));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// Only these six cache actions are recorded, and only with the default category the
		// service adds.
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" })
			filter.addAction("com.torvilia.nehakakkar.AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	/** Lets the host run what the cache service started; returns the cache service's broadcasts. */
	private List<String> settle() throws Exception
	{
		// Cleared first, so index 0 of broadcasts is always the first broadcast of the current
		// step.
		broadcasts.clear();
		host.settle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
			actions.add(intent.getAction().substring("com.torvilia.nehakakkar.AudioCache.broadcast.".length()));
		return actions;
	}

	private static Intent action(String name, String uri)
	{
		return new Intent("com.torvilia.nehakakkar.AudioCache.action." + name).putExtra(EXTRA + "FROM_URI", uri);
	}

	@Test
	public void downloadsReusesDeletesAndKeepsItsIndex() throws Exception
	{
		AudioCacheService service = host.cache;
		String song = base + "/song.mp3";

		service.onStartCommand(action("DOWNLOAD", song), 0, 1);
		assertTrue(settle().contains("DOWNLOADED"));
		String path = broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH");
		// The file named by TO_PATH must hold exactly the served bytes.
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(song));

		// A second request for a track that is already cached answers ALREADY_IN_CACHE and leaves
		// the service out of the foreground.
		service.onStartCommand(action("DOWNLOAD", song), 0, 2);
		assertEquals("ALREADY_IN_CACHE", settle().get(0));
		assertTrue(shadowOf(service).isForegroundStopped());
		// The download made before any cache file was chosen is kept in the first one.
		service.setCacheFile("test_cache.dat");
		settle();
		assertTrue(service.isCached(song));

		service.onStartCommand(new Intent("com.torvilia.nehakakkar.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 3);
		assertEquals("SAVED", settle().get(0));

		// registerCacheMap is given null for this file name before a new instance is built, and
		// the new instance must then answer LOADED and return the same path as before.
		AudioCacheService.registerCacheMap("test_cache.dat", null);
		AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
		reloaded.setCacheFile("test_cache.dat");
		assertEquals("LOADED", settle().get(0));
		assertEquals(path, reloaded.getCachePath(song));

		// Deletion removes both the file on disk and the index entry.
		reloaded.onStartCommand(action("DELETE", song), 0, 1);
		assertEquals("DELETED", settle().get(0));
		assertFalse(new File(path).exists());
		assertFalse(reloaded.isCached(song));
	}

	@Test
	public void anHtmlAnswerOrARefusedConnectionIsAnError() throws Exception
	{
		AudioCacheService service = host.cache;
		// The text/html answer is refused: the message names the type, and FILE carries the
		// requested URL.
		service.onStartCommand(action("DOWNLOAD", base + "/page"), 0, 1);
		assertEquals("ERROR", settle().get(0));
		assertTrue(broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(base + "/page", broadcasts.get(0).getStringExtra(EXTRA + "FILE"));

		// With the server stopped the connection fails, and the item's cache state becomes ERROR.
		server.stop(0);
		service.onStartCommand(action("DOWNLOAD", base + "/song.mp3"), 0, 2);
		assertEquals("ERROR", settle().get(0));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/song.mp3").state);
	}
}
