package com.mivorio.dev413647.app941878;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measure a view of the given match flags and ratios, holding a drawable of the given size,
     * inside a 400x400 parent in the activity's window; the parent is the reference view unless
     * another is named
     */
    private String measure(String match, String ratio, String reference, int drawableWidth, int drawableHeight, int widthSpec, int heightSpec)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMatch, match)
            .addAttribute(R.attr.widthRatio, ratio)
            .addAttribute(R.attr.heightRatio, ratio)
            .addAttribute(R.attr.referenceView, reference)
            .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.content);
        parent.addView(view);
        activity.setContentView(parent, new ViewGroup.LayoutParams(400, 400));
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesFollowTheDrawableRatioWithinTheReferenceLimit()
    {
        int wide = makeMeasureSpec(1000, AT_MOST);
        // Height follows the width, width follows the height
        assertEquals("200x150", measure("width", "1", "@id/content", 400, 300, makeMeasureSpec(200, EXACTLY), wide));
        assertEquals("200x150", measure("height", "1", "@id/content", 400, 300, wide, makeMeasureSpec(150, EXACTLY)));
        // Both: the drawable fits inside the box
        assertEquals("300x150", measure("width|height", "1", "@id/content", 600, 300, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(200, AT_MOST)));
        // Half of the 400x400 reference parent limits the box
        assertEquals("200x150", measure("width|height", "0.5", "@id/content", 400, 300, wide, wide));
        // No ancestor carries the reference id: the search ends at the window's root, no limit
        assertEquals("1000x750", measure("width|height", "0.5", "@id/tracks", 400, 300, wide, wide));
    }
}
