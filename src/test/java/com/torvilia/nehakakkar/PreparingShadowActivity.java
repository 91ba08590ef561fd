/*
 * Sends showDialog, dismissDialog and removeDialog from the shadow back to the real Activity
 * methods through a reflector, so the framework's own managed-dialog bookkeeping runs instead of
 * the shadow's.
 */
package com.torvilia.nehakakkar;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host: Robolectric's Activity shadow with Android's own managed dialogs, so a dialog
 * is prepared on every showDialog, closed with its screen and shown again when the screen is
 * recreated. Named in robolectric.properties.
 */
@Implements(Activity.class)
public class PreparingShadowActivity extends ShadowActivity
{
	/**
	 * direct = true makes the reflector call the real Activity code rather than this shadow again,
	 * which would recurse.
	 */
	@ForType(value = Activity.class, direct = true)
	interface ManagedDialogs
	{
		boolean showDialog(int id, Bundle args);

		void dismissDialog(int id);

		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		// realActivity is the Activity this shadow is attached to; its result is returned
		// unchanged.
		return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id)
	{
		reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(ManagedDialogs.class, realActivity).removeDialog(id);
	}
}
