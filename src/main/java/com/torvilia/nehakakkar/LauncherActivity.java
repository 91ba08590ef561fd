/*
 * Builds a plain ListView in code from two parallel arrays and starts the activity of the tapped
 * row, one entry per screen.
 */
package com.torvilia.nehakakkar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens by title and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity
{
	/**
	 * SCREENS and TITLES are parallel: entry i of each is the same screen, so both must keep the
	 * same length and order.
	 */
	private static final Class<?>[] SCREENS = {
		Audio353108.class, Audio353275.class, Audio353280.class, Audio353452.class, Audio353493.class, Audio353541.class };
	private static final int[] TITLES = {
		R.string.Audio353108_activity_title, R.string.Audio353275_activity_title, R.string.Audio353280_activity_title,
		R.string.Audio353452_activity_title, R.string.Audio353493_activity_title, R.string.Audio353541_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[SCREENS.length];
		for (int i = 0; i < SCREENS.length; i++)
			titles[i] = getString(TITLES[i]);

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row position indexes SCREENS directly, since the adapter lists titles in
				// array order.
				startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
