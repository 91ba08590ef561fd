/*
 * Checks Playlist built from the Audio353108 resource arrays. It covers whether a folder-typed
 * track makes the arrays expandable, what expansion yields, how next and previous move under each
 * repeat mode, and that shuffling moves the current track to the front. Each test builds its own
 * playlist through fromResources, so index and mode changes do not carry over between tests.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Expands the four Audio353108 arrays. The tests below expect three items, with index 1 taken
	 * from an asset folder.
	 */
	private Playlist fromResources()
	{
		return new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio353108_track_files,
				R.array.Audio353108_track_titles, R.array.Audio353108_track_descriptions, R.array.Audio353108_track_types).build();
	}

	@Test
	public void aFolderTrackMakesTheListExpandableAndExpandsIntoItsFiles()
	{
		assertTrue(Playlist.isExpandable(context, R.array.Audio353108_track_types, R.array.Audio353108_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio353275_track_types, R.array.Audio353275_track_files));

		Playlist playlist = fromResources();
		assertEquals(3, playlist.size());
		assertEquals("audio353108/album/first.wav", playlist.getItem(1).uri);
		assertEquals("Album: first", playlist.getItem(1).title);
		assertTrue(playlist.getItem(2).isAsset());

		// A folder that does not exist leaves nothing to build, so build returns null.
		Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "name");
		assertNull(missing.expand(new String[] { "no/such/folder" }, new String[] { "t" }, new String[] { "d" },
				new String[] { "folder" }).build());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist playlist = fromResources();
		// At the last index with repeat off, a manual next returns null and leaves the index at 2.
		playlist.setCurrentIndex(2);
		assertNull(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK replays the track only when it ended on its own; a manual next at the end
		// still yields null.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(playlist.getItem(2), playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertNull(playlist.next(Playlist.AdvanceReason.MANUAL));

		// ALL_TRACKS wraps around: next from index 2 goes to 0, and previous from 0 goes back to
		// 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(playlist.getItem(0), playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(playlist.getItem(2), playlist.previous());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		assertNull(playlist.previous());
		assertNull(playlist.getItem(3));
	}

	@Test
	public void shuffleKeepsTheCurrentTrackCurrent()
	{
		Playlist playlist = fromResources();
		AudioItem current = playlist.getItem(2);
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		// The shuffled order puts the track that was current at index 0 and keeps all three items.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(AudioItem.same(current, playlist.getCurrentItem()));
		assertEquals(3, playlist.size());
	}
}
