/*
 * Opens LauncherActivity, checks that its list has six entries with the fourth titled by
 * Audio353452_activity_title, and clicks that entry to check which activity is started.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
	@Test
	public void listsTheSixScreensAndOpensTheOneTapped()
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The list is read as the first child of the content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(launcher.getString(R.string.Audio353452_activity_title), list.getAdapter().getItem(3));

		// Clicking position 3 must start Audio353452, matching the title checked above.
		list.performItemClick(list.getChildAt(3), 3, 3);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.torvilia.nehakakkar.Audio353452", started.getComponent().getClassName());
	}
}
