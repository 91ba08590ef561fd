/*
 * Static helpers for theme attributes. A caller can resolve a style reference to its resource id,
 * wrap a context in that style, and then read the primary and secondary text colours from the
 * wrapped context. All colour reads go through one private lookup that falls back to a given
 * value.
 */
package com.torvilia.nehakakkar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the toolbar theme that tint the player controls.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The style resource an attribute of the current theme points at, or 0 when it is unset. */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// The true argument makes resolveAttribute follow references to the final value, and 0 is
		// returned because it is never a valid resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context styled by the given theme. */
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a (themed) context: the tint of active controls. */
	public static int getTextColor(Context context)
	{
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of a themed context, or the active colour when it has none. */
	public static int getInactiveColor(Context context, int activeColor)
	{
		// A theme without textColorSecondary gives inactive controls the same colour as active
		// ones.
		return getAttrColor(context, android.R.attr.textColorSecondary, activeColor);
	}

	/** A colour attribute of the theme; 0 when it is unset. */
	public static int getAttrColor(Context context, int attr)
	{
		return getAttrColor(context, attr, 0);
	}

	private static int getAttrColor(Context context, int attr, int unset)
	{
		// A one-element attribute array, so the colour is read at index 0.
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, unset);
		// The array is recycled only after the colour has been read out of it.
		array.recycle();
		return color;
	}
}
