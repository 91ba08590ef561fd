/*
 * Runs four user-level tests for each of six screens, each paired with the launcher row that opens
 * it. open() taps that row in a launcher activity, reads the intent the launcher started and
 * builds that activity from it. After every action, click() and the tests call host.settle()
 * before asserting. The tests then check host.audio together with the screen's views, menu and
 * preferences. startHost gives every test its own host.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Listing, playing, modes and sharing on each screen, opened from the launcher as a person would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		// The row index must follow the order in which the launcher lists the screens; a wrong row
		// opens another screen and the title check fails.
		return Arrays.asList(new Object[][] { { "Audio353108", 0 }, { "Audio353275", 1 }, { "Audio353280", 2 },
			{ "Audio353452", 3 }, { "Audio353493", 4 }, { "Audio353541", 5 } });
	}

	private final String screen;
	private final int launcherRow;
	private AppHost host;
	/**
	 * Kept so a test can drive the opened screen through pause, stop and destroy.
	 */
	private ActivityController<? extends Activity> controller;

	public ScreensTest(String screen, int launcherRow)
	{
		this.screen = screen;
		this.launcherRow = launcherRow;
	}

	@Before
	public void startHost()
	{
		host = new AppHost();
	}

	/**
	 * Under Robolectric, the launcher's startActivity is only recorded, so the screen is built
	 * here from the recorded intent.
	 */
	private Activity open() throws Exception
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Assumes the launcher's list is the first child of the content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// Passes the row index as both the position and the id.
		list.performItemClick(list.getChildAt(launcherRow), launcherRow, launcherRow);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(type, intent).setup();
		host.settle();
		return controller.get();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(Activity activity, int id) throws Exception
	{
		activity.findViewById(id).performClick();
		host.settle();
	}

	/**
	 * Reads the per-screen array named after the screen, for example Audio353275_track_titles.
	 */
	private String[] titles()
	{
		return RuntimeEnvironment.getApplication().getResources().getStringArray(RuntimeEnvironment.getApplication()
				.getResources().getIdentifier(screen + "_track_titles", "array", "com.torvilia.nehakakkar"));
	}

	/** True if the time label hides within two blinks. */
	private static boolean blinks(Activity activity)
	{
		// Advances the main looper 500 ms twice and samples after each step. A single sample could
		// fall on a visible phase, so either sample finding the label hidden counts.
		boolean hidden = false;
		for (int tick = 0; tick < 2; tick++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			hidden |= activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	@Test
	public void opensListsPlaysAndGoesBackUp() throws Exception
	{
		Activity activity = open();
		assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
				activity.getPackageName())), ((AppCompatActivity) activity).getSupportActionBar().getTitle());

		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		View first = rows.getChildAt(0);
		assertEquals(titles()[0], ((TextView) first.findViewById(R.id.row_title)).getText().toString());
		int size = rows.getAdapter().getItemCount();

		first.performClick();
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(titles()[0], text(activity, R.id.track_title));
		// The first track of every screen is expected to last three seconds, shown as 0:03.
		assertEquals("0:03", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser true makes the listener treat 1500 ms as a user seek; the label shows whole
		// seconds, so it reads 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.settle();
		assertEquals(1500, host.audio.getCurrentPosition());
		assertEquals("0:01", text(activity, R.id.time_current));

		click(activity, R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Paused, the current time blinks; playing again, it must stay visible through both
		// samples.
		assertTrue(blinks(activity));
		click(activity, R.id.play);
		assertTrue(host.audio.isPlaying());
		assertTrue(!blinks(activity));

		click(activity, R.id.next);
		assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
		// The track ends: the list moves on, or stops at its end since repeat is off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		host.settle();
		// size > 2 means a track exists after index 1 for playback to move on to.
		assertEquals(size > 2, host.audio.isPlaying());

		// Up navigation is checked through the launcher intent it starts.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shuffleAndRepeatPersistAndShareNamesTheTrack() throws Exception
	{
		Activity activity = open();
		// Every screen reads the same preferences file, so modes chosen here persist for all of
		// them.
		SharedPreferences prefs = activity.getSharedPreferences("com.torvilia.nehakakkar.AudioActivity", 0);

		// From a fresh start, one tap on repeat yields ONE_TRACK and its toast.
		click(activity, R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		click(activity, R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		// Called so the menu's check marks reflect the mode just chosen before they are read.
		activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
		host.settle();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		// A chooser wraps the send intent; unwrapping it lets either form pass.
		if (Intent.ACTION_CHOOSER.equals(share.getAction()))
			share = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text is also the assertion message, so a failure shows what was shared.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));
	}

	@Test
	public void aScreenClosedWhilePausedStopsBlinking() throws Exception
	{
		Activity activity = open();
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
		host.settle();
		click(activity, R.id.pause);
		// After destroy, a blink still scheduled must not change the label: its visibility half a
		// second later equals the one at destruction.
		controller.pause().stop().destroy();
		View time = activity.findViewById(R.id.time_current);
		int visibility = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(visibility, time.getVisibility());
	}

	@Test
	public void aTrackAskedForByTheLaunchIntentDoesNotInterruptAnotherList() throws Exception
	{
		// A one-track list from an Audio353108 asset, made to play before the screen opens.
		Playlist other = new Playlist.PlaylistExpander("other", "other").expand(new String[] { "audio353108/intro.wav" },
				new String[] { "Other" }, new String[] { "" }, new String[] { "asset" }).build();
		host.audio.setPlaylist(other);
		host.audio.onStartCommand(new Intent(host.audio.getPlayAction()).putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", 0), 0, 1);
		host.settle();
		// AutoPlayTrack asks the screen to play index 1. Because another list is already playing,
		// the screen must leave that list and its playback as they are.
		Robolectric.buildActivity(Class.forName("com.torvilia.nehakakkar." + screen).asSubclass(Activity.class),
				new Intent().putExtra("AutoPlayTrack", 1)).setup();
		host.settle();
		assertSame(other, host.audio.getPlaylist());
		assertTrue(host.audio.isPlaying());
	}
}
