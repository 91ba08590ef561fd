/*
 * Starts Audio353108 twice under AppHost and follows its playlist manager through the STATUS it
 * keeps in the screen's shared preferences. The first start must expand the playlist, save it as
 * Audio353108_playlist.json and show three rows. The test then changes the first title in the
 * saved file to Loaded, so that the second start shows the list came from the file. Refresh shows
 * an action view while it works and clears it once settled, with the first title back to Intro.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** From the screen: Audio 1's playlist is expanded and saved once, then loaded; refresh expands it anew. */
@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private String status()
	{
		SharedPreferences prefs = context.getSharedPreferences("com.torvilia.nehakakkar.Audio353108.PlaylistManager", 0);
		return prefs.getString("STATUS", null);
	}

	private static String firstTitle(Audio353108 screen)
	{
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and then laying the list out in a fixed 1000 by 2000 box makes the
		// RecyclerView create its row views, so getChildAt(0) is the first row.
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		return ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void expandsOnceThenLoadsAndRefreshesWithASpinner() throws Exception
	{
		AppHost host = new AppHost();
		ActivityController<Audio353108> first = Robolectric.buildActivity(Audio353108.class).setup();
		host.settle();
		assertEquals("SAVED", status());
		assertTrue(context.getFileStreamPath("Audio353108_playlist.json").exists());
		assertEquals(3, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		first.pause().stop().destroy();
		// Settling after destroy lets pending work finish before the second screen starts.
		host.settle();

		// The saved list is marked, so the next start shows whether it was loaded.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio353108_playlist.json");
		Playlist saved = loader.getPlaylist(context);
		saved.getItem(0).title = "Loaded";
		new Playlist.PlaylistLoader(saved).save(context, "Audio353108_playlist.json");

		Audio353108 screen = Robolectric.buildActivity(Audio353108.class).setup().get();
		host.settle();
		assertEquals("Loaded", firstTitle(screen));

		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		host.settle();
		assertNull(refresh.getActionView());
		// Intro comes from the fresh expansion and replaces the edited title, and STATUS ends at
		// SAVED again.
		assertEquals("Intro", firstTitle(screen));
		assertEquals("SAVED", status());
	}
}
