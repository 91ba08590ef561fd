/*
 * Gives the app's screens a shared lifecycle. onCreate lets the subclass set its layout, hides the
 * action bar when isToolbarEnabled is false and shows the up arrow when isParentReachable is true;
 * onPostCreate always reports an unknown swatch (-1, -1). An up press resolves the first parent
 * class name by reflection and starts that activity before finishing this one.
 */
package com.torvilia.nehakakkar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets their content and toolbar, and navigates up to the parent screen
 * named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent can be reached by up navigation.
	 */
	public static class ParentChecker
	{
		/**
		 * True when the first parent class name names an activity of this app and the toolbar
		 * style is "material", the only style with an up arrow.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			// The style check runs first, so no class is loaded for any other style; an empty
			// array, an unknown name or a class that is not an Activity all make the parent
			// unreachable.
			return "material".equals(style) && getParentClass(activity) != null;
		}
	}

	protected abstract boolean isParentReachable();

	/**
	 * Only the first entry is used; null or an empty array means there is no parent to go up to.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	/** Receives the toolbar colours; -1 stands for a colour that is not known. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int accentColor);

	/** Ads are not shown in this build; the screens call this and then load their banner. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (!isToolbarEnabled())
				actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The toolbar has no image to take a swatch from.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultMenu)
	{
		// This app has no default menu of its own to add.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent intent = new Intent(this, getParentClass(this));
			// CLEAR_TOP removes the screens above an existing parent instance, and SINGLE_TOP
			// delivers the intent to that instance instead of creating a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static Class<?> getParentClass(AndromoActivity activity)
	{
		String[] names = activity.getParentClassNamesArray();
		if (names == null || names.length == 0)
			return null;
		try
		{
			Class<?> parent = Class.forName(names[0]);
			// A class that loads but is not an Activity counts as no parent, just like a name that
			// cannot be found.
			return Activity.class.isAssignableFrom(parent) ? parent : null;
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}
}
