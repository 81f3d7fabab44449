package com.mivorio.dev413647.app941878;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * Measure a view of the given match flags and ratios, holding a drawable of the given size,
     * inside a 400x400 reference parent
     */
    private String measure(String match, String ratio, int drawableWidth, int drawableHeight, int widthSpec, int heightSpec)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMatch, match)
            .addAttribute(R.attr.widthRatio, ratio)
            .addAttribute(R.attr.heightRatio, ratio)
            .addAttribute(R.attr.referenceView, "@id/content")
            .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesFollowTheDrawableRatioWithinTheReferenceLimit()
    {
        int wide = makeMeasureSpec(1000, AT_MOST);
        // Height follows the width, width follows the height
        assertEquals("200x150", measure("width", "1", 400, 300, makeMeasureSpec(200, EXACTLY), wide));
        assertEquals("200x150", measure("height", "1", 400, 300, wide, makeMeasureSpec(150, EXACTLY)));
        // Both: the drawable fits inside the box
        assertEquals("300x150", measure("width|height", "1", 600, 300, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(200, AT_MOST)));
        // Half of the 400x400 reference parent limits the box
        assertEquals("200x150", measure("width|height", "0.5", 400, 300, wide, wide));
    }
}
