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
	private static final String[] SCREENS = {
		"Audio353108", "Audio353275", "Audio353280", "Audio353452", "Audio353493", "Audio353541" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[SCREENS.length];
		for (int i = 0; i < SCREENS.length; i++)
			titles[i] = getString(getResources().getIdentifier(SCREENS[i] + "_activity_title", "string", getPackageName()));

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				startActivity(new Intent().setClassName(LauncherActivity.this, getPackageName() + "." + SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
