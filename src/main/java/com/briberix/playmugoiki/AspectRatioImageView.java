package com.briberix.playmugoiki;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Independently adjusts the height to maintain aspect ratio when the width changes or the
 * width to maintain aspect ratio when the height changes.
 */
public class AspectRatioImageView extends ImageView {

    // True to allow the width to expand or contract
    private final boolean adjustWidth;

    // True to allow the height to expand or contract
    private final boolean adjustHeight;

    // Resource ID of the parent container whose size limits ours
    private final int parentId;

    // Scale factor to apply to the parent container width
    private final double widthRatio;

    // Scale factor to apply to the parent container height
    private final double heightRatio;

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs Attributes specified in our attribute set
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs Attributes specified in our attribute set
     * @param defStyle Style attributes to apply
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read our attribute set
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Should the width expand or contract to maintain aspect ratio?
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;

        // Should the height expand or contract to maintain aspect ratio?
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;

        // Resource ID of the parent whose size limits ours
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);

        // Factor to adjust parent width
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);

        // Factor to adjust parent height
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);

        // aspectAdjust is a mask: 1 adjusts width, 2 height, 3 both. A missing parent id gives -1,
        // which turns off the parent limit; ratios default to 1. The TypedArray must be recycled
        // after reading.
        a.recycle();
    }

    /**
     * Measures the view and its content to determine the measured width and the measured height
     *
     * @param widthMeasureSpec Horizontal space requirements as imposed by the parent
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode        = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode       = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize    = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize   = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth     = getPaddingLeft() + getPaddingRight();
        int paddingHeight    = getPaddingTop() + getPaddingBottom();

        // Content size excludes padding: a 300 spec with 16 padding per side gives 268. It goes
        // negative if padding exceeds the spec size.
        double desiredWidth  = MeasureSpec.getSize(widthMeasureSpec)  - paddingWidth;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // If asked to limit our size by a parent container, do so
        if ((parentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            // The ancestor walk runs only with a parent id and at least one ratio other than 1.
            ViewParent parent = this.getParent();

            while (parent != null) {
                View parentView = (View)parent;

                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        double parentWidth;
                        double parentHeight;

                        // Only a positive explicit size is used; MATCH_PARENT and WRAP_CONTENT
                        // fall back to the parent's last measured size, which can be 0 before its
                        // first measure.
                        if (layoutParams.width > 0) {
                            parentWidth = layoutParams.width;
                        } else {
                            parentWidth = parentView.getMeasuredWidth();
                        }
                        // Parent 400 wide, ratio 0.5, padding 32 gives a limit of 168.
                        parentWidth *= widthRatio;
                        parentWidth -= paddingWidth;

                        if (layoutParams.height > 0) {
                            parentHeight = layoutParams.height;
                        } else {
                            parentHeight = parentView.getMeasuredHeight();
                        }
                        parentHeight *= heightRatio;
                        parentHeight -= paddingHeight;

                        // Reduce our desired size as needed to fit the parent
                        if ((parentWidth > 0) && (desiredWidth > parentWidth)) {
                            // Limits only shrink the desired size; a limit of 0 or less is
                            // ignored.
                            desiredWidth = parentWidth;
                        }

                        if ((parentHeight > 0) && (desiredHeight > parentHeight)) {
                            desiredHeight = parentHeight;
                        }

                    }

                    // Stops at the first ancestor with the matching id, even when it has no layout
                    // params.
                    break;
                }

                parent = parent.getParent();
            }

        }

        // If no image has been associated with the view, call base processing and return
        Drawable drawable = this.getDrawable();
        // Without a drawable, default measuring applies and any parent limit above is dropped.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // If no width and height can be adjusted, call base processing and return
        if (!adjustWidth && !adjustHeight) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Get the intrinsic height and width
        double imageWidth  = drawable.getIntrinsicWidth();
        double imageHeight = drawable.getIntrinsicHeight();

        // If the width and height can be adjusted, adjust both when both the height and width are greater than zero
        if (adjustWidth && adjustHeight) {
            // Drawables without an intrinsic size report zero or less and get default measuring.
            if ((imageWidth > 0) && (imageHeight > 0)) {

                // abs keeps the scales non-negative when padding exceeds the spec size.
                double widthScale  = Math.abs(desiredWidth / imageWidth);
                double heightScale = Math.abs(desiredHeight / imageHeight);

                // The smaller scale makes the image fit both sides: desired 268x200, image 100x50
                // gives scales 2.68 and 4, so 268x134 plus padding.
                double ratio = Math.min(widthScale, heightScale);

                imageWidth *= ratio;
                imageHeight *= ratio;

                // Adding 0.5 before truncating rounds to the nearest pixel.
                widthSpecSize = (int)(0.5 + imageWidth) + paddingWidth;
                heightSpecSize = (int)(0.5 + imageHeight) + paddingHeight;
                widthMode = MeasureSpec.EXACTLY;
                heightMode = MeasureSpec.EXACTLY;

                super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpecSize, widthMode),
                        MeasureSpec.makeMeasureSpec(heightSpecSize, heightMode));
                return;

            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // If the width can be adjusted and the width is greater than zero, adjust it and return
        if (adjustWidth && (imageWidth > 0)) {
            // Width spec is kept; height follows it: a 200x100 image at desired width 268 gets
            // height 134.
            imageHeight = (imageHeight * desiredWidth) / imageWidth;
            heightSpecSize = (int)(0.5 + imageHeight) + paddingHeight;
            heightMode = MeasureSpec.EXACTLY;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSpecSize, heightMode));
            return;
        }

        // If the height can be adjusted and the height is greater than zero, adjust the width it and return
        if (adjustHeight && (imageHeight > 0)) {
            // Height spec is kept; width follows it: a 100x200 image at desired height 268 gets
            // width 134.
            imageWidth  = (imageWidth * desiredHeight) / imageHeight;
            widthSpecSize  = (int)(0.5 + imageWidth) + paddingWidth;
            widthMode = MeasureSpec.EXACTLY;

            super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpecSize, widthMode), heightMeasureSpec);
            return;
        }

        // Reached when the only adjustable side has no positive intrinsic size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
