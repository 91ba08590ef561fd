package com.torvilia.nehakakkar;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the host: Robolectric's Activity shadow, which prepares a managed dialog on every
 * showDialog as Android does, not only when it first creates it. Named in robolectric.properties.
 */
@Implements(Activity.class)
public class PreparingShadowActivity extends ShadowActivity
{
	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		Dialog dialog = getDialogById(id);
		if (dialog != null)
			ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		return super.showDialog(id, args);
	}
}
