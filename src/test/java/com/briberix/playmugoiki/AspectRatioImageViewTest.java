package com.briberix.playmugoiki;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The measuring rules in AspectRatioImageView's comments, with 16 padding on every side. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void adjustedSidesFollowTheImagesAspectRatio() {
        // Both sides: desired 268x200, image 100x50 -> 268x134 plus padding.
        assertSize(300, 166, measure(view("width|height", 100, 50), 300, 232));
        // Width adjusts: the width spec is kept, a 200x100 image at width 268 gets height 134.
        assertSize(300, 166, measure(view("width", 200, 100), 300, 500));
        // Height adjusts: the height spec is kept, a 100x200 image at height 268 gets width 134.
        assertSize(166, 300, measure(view("height", 100, 200), 500, 300));
    }

    @Test
    public void parentRatioLimitsTheDesiredSize() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width|height")
                .addAttribute(R.attr.aspectParentId, "@id/recycler")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .build();
        AspectRatioImageView view = image(new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs), 100, 50);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(view);

        // Parent 400 wide, ratio 0.5, padding 32 -> a width limit of 168: 168x84 plus padding.
        assertSize(200, 116, measure(view, 300, 232));
    }

    private static AspectRatioImageView view(String adjust, int imageWidth, int imageHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust).build();
        return image(new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs), imageWidth, imageHeight);
    }

    private static AspectRatioImageView image(AspectRatioImageView view, int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        view.setPadding(16, 16, 16, 16);
        return view;
    }

    private static AspectRatioImageView measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
