/*
 * Measures an ImageView so that its size follows the drawable's intrinsic aspect ratio, on the
 * axes chosen by the aspectMatch attribute. The constructor reads all settings once from XML
 * attributes, and they never change after that. onMeasure starts from the space offered by the
 * measure specs minus padding. It may then shrink that space to a fraction of an ancestor's size,
 * where the ancestor is found by id. Finally it derives the matched axis or axes from the drawable
 * and passes EXACTLY specs to ImageView's own measuring.
 */
package com.mivorio.dev413647.app941878;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio, optionally limited by the size of a reference ancestor view
 */
public class AspectRatioImageView extends ImageView
{
    private final int referenceViewId;	// id of view to which this view's aspect ratio is linked
    /**
     * Fraction of the reference view's width that this view's content may use. It defaults to 1,
     * and when both ratios are 1 the reference view is ignored even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Set from bit 1 of aspectMatch; when set, the height is derived from the available width.
     */
    private final boolean matchWidth;
    /**
     * Set from bit 2 of aspectMatch; when set, the width is derived from the available height.
     */
    private final boolean matchHeight;
    
    /*
     * Constructor for XML instantiation
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /*
     * Full constructor for XML instantiation
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // aspectMatch holds bit flags: 1 turns on matchWidth, 2 turns on matchHeight, and 3 turns
        // on both.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // NO_ID means no reference view, and onMeasure then skips the ancestor search.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios are read as floats and widened to double, and each defaults to 1 when the
        // attribute is absent.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Recycling hands the TypedArray back to the framework, so it must not be read after this
        // line.
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec)
    {
        // Padding is taken out so that all ratio arithmetic works on the content area, and it is
        // added back when the final specs are built.
        final int xp = getPaddingLeft() + getPaddingRight();
        final int yp = getPaddingTop() + getPaddingBottom();
        double width = MeasureSpec.getSize(widthMeasureSpec) - xp;
        double height = MeasureSpec.getSize(heightMeasureSpec) - yp;
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Get the reference view specified by the referenceViewId:
            // search up the view hierarchy from the parent for the view with
            // a matching id
            ViewParent vp = getParent();
            // A parent that is not a View, such as the root of the hierarchy, ends the search with
            // null and leaves width and height unchanged.
            View v = vp instanceof View ? (View)vp : null;
            while
            (
                v != null && v.getId() != referenceViewId
            )
            {
                vp = v.getParent();
                v = vp instanceof View ? (View)vp : null;
            }
            
            if (v != null)
            {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null)
                    {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead. For
                        // example, lp.width 1000, widthRatio 0.5 and padding 20 give 480.
                        double newWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - xp;
                        double newHeight = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - yp;
                        
                        // The reference can only shrink the space, never enlarge it: an offered
                        // width of 700 becomes 480, while an offered width of 400 stays 400.
                        if (newWidth > 0 && width > newWidth)
                        {
                            width = newWidth;
                        }
                        if (newHeight > 0 && height > newHeight)
                        {
                            height = newHeight;
                        }
                    }
            }
        }
        
        Drawable d = getDrawable();
        if (d != null)
        {
            // Both axes are fitted inside the box. With a 480x600 box and a 200x100 drawable, the
            // scale is min(2.4, 6) = 2.4, so the size is 480x240; each side is rounded by +0.5,
            // and padding is added back.
            if (matchWidth && matchHeight)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // Math.abs keeps the scale non-negative when the padding is larger than the
                    // offered size.
                    double scale = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
                    height = intrinsicHeight * scale;
                    width = intrinsicWidth * scale;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + xp, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(height + 0.5) + yp, MeasureSpec.EXACTLY));
                }
                else
                {
                    // Drawables with no intrinsic size report a value of 0 or less and are
                    // measured normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth)
            {
                // Get width of the drawable
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0)
                {
                    // The height follows the width, which may have been limited by the reference
                    // view. A 200x100 drawable at width 480 gets height 240, and the width spec
                    // passes through unchanged.
                    double newHeight = d.getIntrinsicHeight() * width / intrinsicWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + yp, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight)
            {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0)
                {
                    // The width follows the height: a 200x100 drawable at height 300 gets width
                    // 600, and the height spec passes through unchanged.
                    double newWidth = d.getIntrinsicWidth() * height / intrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + xp, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // When aspectMatch is 0, no axis is matched and ImageView measures as usual.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
