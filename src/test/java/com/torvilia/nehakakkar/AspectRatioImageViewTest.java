/*
 * Measures an AspectRatioImageView holding a 600 by 300 drawable and checks the size it settles on
 * for each aspectAdjust mode. It also covers a named ancestor whose size, scaled by
 * aspectWidthRatio, limits the space. view builds the view from an attribute set, and measure
 * passes both limits as AT_MOST.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView view(AttributeSet attrs)
	{
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(600);
		image.setIntrinsicHeight(300);
		view.setImageDrawable(image);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void keepsTheImageRatioByWidthHeightOrBoth()
	{
		AspectRatioImageView byWidth = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "width").build());
		// By width: the 300 limit at the drawable's 2:1 ratio gives a height of 150.
		measure(byWidth, 300, 1000);
		assertEquals(150, byWidth.getMeasuredHeight());

		AspectRatioImageView byHeight = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "height").build());
		// By height: the 100 limit gives a width of 200.
		measure(byHeight, 1000, 100);
		assertEquals(200, byHeight.getMeasuredWidth());

		AspectRatioImageView both = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "width|height").build());
		// Both: 300 wide would need 150 high, which is over the 100 limit, so the height stays 100
		// and the width becomes 200.
		measure(both, 300, 100);
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void theNamedParentClampsTheSpaceByTheRatios()
	{
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		AspectRatioImageView clamped = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "width")
				.addAttribute(R.attr.aspectParent, "@id/recycler")
				.addAttribute(R.attr.aspectWidthRatio, "0.5").build());
		parent.addView(clamped);
		// The parent's 400 width times 0.5 caps the width at 200, so the height is 100 despite the
		// 1000 limit.
		measure(clamped, 1000, 1000);
		assertEquals(100, clamped.getMeasuredHeight());

		// Without a ratio other than 1.0 the parent is not looked for.
		AspectRatioImageView unclamped = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "width")
				.addAttribute(R.attr.aspectParent, "@id/recycler").build());
		parent.addView(unclamped);
		measure(unclamped, 1000, 1000);
		// With no ratio the full 1000 width limit is used, giving a height of 500.
		assertEquals(500, unclamped.getMeasuredHeight());
	}
}
