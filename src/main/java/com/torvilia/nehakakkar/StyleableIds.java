package com.torvilia.nehakakkar;

/**
 * Attribute arrays of the app's custom views.
 */
public final class StyleableIds
{
	private StyleableIds()
	{
	}

	public static final class Styleable
	{
		private Styleable()
		{
		}

		/** aspectAdjust, aspectHeightRatio, aspectParent, aspectWidthRatio: in this order. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
