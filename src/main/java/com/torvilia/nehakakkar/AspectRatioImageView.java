package com.torvilia.nehakakkar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Displays an image within a view, ensuring that the aspect ratio of
 * the image is maintained.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * The aspectParent id; View.NO_ID turns the parent clamp off.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean scaleByWidth;
    private final boolean scaleByHeight;

    /**
     * Creates an instance of this class, specifying the context in which it
     * resides and the attributes to be applied to it.
     * @param context Current context
     * @param attrs Attributes to be applied to this ImageView
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates an instance of this class, specifying the context in which it
     * resides, the attributes to be applied to it and the default style to
     * be applied.
     * @param context Current context
     * @param attrs Attributes to be applied to this ImageView
     * @param defStyle Default styles
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array;
        array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectAdjust holds the scale flags: bit 1 scales by width, bit 2 scales by height
        scaleByWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        scaleByHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
        // The ratios default to 1.0. With both at 1.0 no parent is searched.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        array.recycle();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        double maxWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // The parent clamp applies only when a parent id is set and at least one ratio differs
        // from 1.0.
        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // We may need to adjust our weights against a parent control
            View parent;
            ViewGroup.LayoutParams layoutParams;
            parent = (View)getParent();
            // Walks up the ancestors and stops at the first one with the matching id. If none
            // matches, the limits stay as the measure spec gave them.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size is used as is. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the parent's measured size.
                        double width = (layoutParams.width > 0) ? (double)layoutParams.width : (double)parent.getMeasuredWidth();
                        double height = (layoutParams.height > 0) ? (double)layoutParams.height : (double)parent.getMeasuredHeight();

                        // Example: parent width 400, widthRatio 0.5, padding 20 gives 400 * 0.5 -
                        // 20 = 180.
                        width = (width * widthRatio) - hPadding;
                        height = (height * heightRatio) - vPadding;
                        // The parent limit can only shrink the available space, never grow it. A
                        // non-positive result is ignored.
                        if ((width > 0) && (maxWidth > width)) maxWidth = width;
                        if ((height > 0) && (maxHeight > height)) maxHeight = height;
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }// while
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (scaleByWidth && scaleByHeight) {
                double iWidth = (double)d.getIntrinsicWidth();
                double iHeight = (double)d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so the incoming specs pass
                // through unchanged.
                if ((iWidth > 0) && (iHeight > 0)) {
                    // Example: limits 300x200 and an image of 600x300 give scale = min(0.5, 0.667)
                    // = 0.5, so the image is 300x150 plus padding. Math.abs keeps the scale
                    // non-negative when padding exceeds the spec size.
                    double scale = Math.min(Math.abs(maxWidth / iWidth), Math.abs(maxHeight / iHeight));
                    // Adding 0.5 before truncating rounds non-negative values to the nearest
                    // pixel.
                    widthSize = (int)(iWidth * scale + 0.5) + hPadding;
                    heightSize = (int)(iHeight * scale + 0.5) + vPadding;

                    // Set the new dimensions
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                }
            }// if scaling both dimensions
            else if (scaleByWidth) {
                double iWidth = (double)d.getIntrinsicWidth();

                if (iWidth > 0) {
                    // Only the height spec changes here. Example: maxWidth 300 and an image of
                    // 600x400 give 300 * 0.667 = 200 plus vertical padding.
                    double ratio = (double)d.getIntrinsicHeight() / iWidth;

                    // Determine the height needed to preserve the aspect ratio
                    heightSize = (int)((maxWidth * ratio) + 0.5) + vPadding;

                    // Set the new dimensions
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

                }
            }// elseif scaling by width
            else if (scaleByHeight) {
                double iHeight = (double)d.getIntrinsicHeight();

                if (iHeight > 0) {
                    // Only the width spec changes here, mirroring the scale-by-width case.
                    double ratio = (double)d.getIntrinsicWidth() / iHeight;

                    // Determine the width needed to preserve the aspect ratio
                    widthSize = (int)((maxHeight * ratio) + 0.5) + hPadding;

                    // Set the new dimensions
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                 }
            }// elseif scaling by height

            // The EXACTLY specs force ImageView to take the computed size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }// if drawable
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

} // class AspectRatioImageView
