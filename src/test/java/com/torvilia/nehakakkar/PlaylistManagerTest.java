/*
 * Runs the same three tests against each of six playlist manager services, each with its own
 * action prefix, file name, resource arrays and preferences file built from the number in its row.
 * Every test drives a newly built IntentService: run() clears the collected broadcasts, may feed
 * earlier intents to onStartCommand, handles the main intent, then drains the main looper so local
 * broadcasts reach the receiver registered in listen(). Results are compared as lists of action
 * suffix plus STATUS extra. The manager's static playlist slot is written and read through the
 * setter and getter references given in the row.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Each screen's playlist manager, driven through its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extra keys are the same for every manager; only the actions carry a per-manager prefix.
	 */
	private static final String EXTRA = "com.torvilia.nehakakkar.PlaylistManager.extra.";

	/**
	 * Each row holds a display name, the service class and references to that class's static
	 * playlist slot. The 452 manager names its slot methods differently, and the references keep
	 * the tests uniform across all six.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		return Arrays.asList(new Object[][] {
			{ "108", Audio353108_PlaylistManager.class, (Consumer<Playlist>) Audio353108_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio353108_PlaylistManager::getCurrentPlaylist },
			{ "275", Audio353275_PlaylistManager.class, (Consumer<Playlist>) Audio353275_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio353275_PlaylistManager::getCurrentPlaylist },
			{ "280", Audio353280_PlaylistManager.class, (Consumer<Playlist>) Audio353280_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio353280_PlaylistManager::getCurrentPlaylist },
			{ "452", Audio353452_PlaylistManager.class, (Consumer<Playlist>) Audio353452_PlaylistManager::setLoadedPlaylist,
				(Supplier<Playlist>) Audio353452_PlaylistManager::getLoadedPlaylist },
			{ "493", Audio353493_PlaylistManager.class, (Consumer<Playlist>) Audio353493_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio353493_PlaylistManager::getCurrentPlaylist },
			{ "541", Audio353541_PlaylistManager.class, (Consumer<Playlist>) Audio353541_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio353541_PlaylistManager::getCurrentPlaylist } });
	}

	private final String number;
	private final Class<? extends IntentService> manager;
	private final Consumer<Playlist> setSlot;
	private final Supplier<Playlist> getSlot;
	/**
	 * Filled by the receiver from listen() and cleared at the start of every run(), so each call
	 * reports only its own broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();

	public PlaylistManagerTest(String number, Class<? extends IntentService> manager, Consumer<Playlist> setSlot,
			Supplier<Playlist> getSlot)
	{
		this.number = number;
		this.manager = manager;
		this.setSlot = setSlot;
		this.getSlot = getSlot;
	}

	/**
	 * Registered again before each test with this manager's filter, so broadcasts from other
	 * managers are not collected.
	 */
	@Before
	public void listen()
	{
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent i)
			{
				broadcasts.add(i);
			}
		}, filter());
	}

	private String prefix()
	{
		return "com.torvilia.nehakakkar.Audio353" + number + ".PlaylistManager.";
	}

	private String file()
	{
		return "Audio353" + number + "_playlist.json";
	}

	/**
	 * Looks the array up by name at run time, for example number 275 and kind titles give
	 * Audio353275_track_titles. getIdentifier returns 0 when no such array exists.
	 */
	private int array(String kind)
	{
		return context.getResources().getIdentifier("Audio353" + number + "_track_" + kind, "array", context.getPackageName());
	}

	/**
	 * maxAge is the freshness limit in milliseconds. The tests pass one day for a fresh load, 1 to
	 * force STALE after a short sleep, and 0 in the cancel and bad-file tests.
	 */
	private Intent load(long maxAge)
	{
		return new Intent(prefix() + "action.LOAD").putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Runs one intent through a new manager, after the intents given to its onStartCommand; returns the broadcast actions. */
	private List<String> run(Intent intent, Intent... started)
	{
		broadcasts.clear();
		// create() runs onCreate before the extra intents, so onStartCommand reaches a created
		// service. handleIntent then processes only the intent given to buildIntentService.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
		for (Intent start : started)
			controller.get().onStartCommand(start, 0, 1);
		controller.handleIntent();
		// Local broadcasts are delivered through the main looper, so without idling the list would
		// still be empty here.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		// Strips the prefix from each action and appends the STATUS extra, for example
		// "broadcast.PLAYLIST_SAVED null" when no status is sent.
		for (Intent i : broadcasts)
			actions.add(i.getAction().substring(prefix().length()) + " " + i.getStringExtra(EXTRA + "STATUS"));
		return actions;
	}

	private IntentFilter filter()
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(prefix() + "broadcast." + action);
		// Added so intents that carry the default category still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * Reads the STATUS the manager keeps in its own preferences file; this is null until the
	 * manager writes one.
	 */
	private String status()
	{
		return context.getSharedPreferences("com.torvilia.nehakakkar.Audio353" + number + ".PlaylistManager", 0).getString("STATUS", null);
	}

	@Test
	public void loadsExpandsSavesAndReloadsThePlaylistFile() throws Exception
	{
		// No playlist file exists yet, so the first load reports NOT_FOUND.
		assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(86400000L)));

		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		template.name = "Audio353" + number + "/playlist";
		template.id = "com.torvilia.nehakakkar.Audio353" + number;
		// Seeds the slot with a playlist carrying only this id and name. EXPAND then fills it from
		// the four resource arrays, and the first title is checked below.
		setSlot.accept(template.build());
		Intent expand = new Intent(prefix() + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")).putExtra(EXTRA + "FILENAME", file())
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// SAVE_AFTER_EXPANDING makes the manager broadcast SAVED after EXPANDED, in that order,
		// and write the file checked below.
		assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED null", "broadcast.PLAYLIST_SAVED null"), run(expand));
		assertEquals("SAVED", status());
		Playlist expanded = getSlot.get();
		assertEquals(template.id, expanded.id);
		assertEquals(context.getResources().getStringArray(array("titles"))[0], expanded.getItem(0).title);
		assertTrue(context.getFileStreamPath(file()).exists());

		// Clearing the slot makes the reloaded playlist come from the file rather than from
		// memory.
		setSlot.accept(null);
		assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED null"), run(load(86400000L)));
		Playlist loaded = getSlot.get();
		assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
		assertEquals("FRESH", status());

		// Sleeping 5 ms makes the file older than the 1 ms limit of the next load, so that load
		// reports STALE.
		Thread.sleep(5);
		assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"), run(load(1)));
	}

	@Test
	public void aCancelledLoadIsReportedAsCancelled()
	{
		// CANCEL reaches the service through onStartCommand before LOAD is handled, so the load
		// ends in ERROR with CANCELLED_LOADING.
		Intent cancel = new Intent(prefix() + "action.CANCEL");
		assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_LOADING"), run(load(0), cancel));
	}

	@Test
	public void aFileThatIsNoPlaylistIsNotLoaded() throws Exception
	{
		// Writes unparseable text under the manager's file name, so the load finds the file but
		// cannot read it.
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), file())))
		{
			out.write("{not json".getBytes("UTF-8"));
		}
		assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(0)));
	}
}
