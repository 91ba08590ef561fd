/*
 * Static helpers that read the application label from the package manager and the colorAccent
 * attribute of the context's theme; the private constructor keeps the class from being
 * instantiated.
 */
package com.torvilia.nehakakkar;

import android.content.Context;

/**
 * The app's name and default accent colour.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/** The app's name, shared when there is no track to name; the colour is not part of it. */
	public static String getLabel(Context context, int accentColor)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The theme's accent colour. */
	public static int getAccentColor(Context context)
	{
		return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
	}
}
