/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio within the space
 * the parent offers. The constructor reads the aspectMode bit flags, an optional ancestor id and
 * two ratio factors from XML once. onMeasure then caps the available width and height by a
 * fraction of that ancestor's size and derives one or both measured dimensions from the drawable.
 * With no drawable, no intrinsic size or no mode bit set, measurement falls back to ImageView's
 * own.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView
{
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of aspectMode sets adjustWidth and bit 2 sets adjustHeight, so a value of 3
        // enables both and the both-bits branch in onMeasure.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // A value of -1 means no ancestor is consulted, and each ratio defaults to 1.0.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    /**
     * We find the largest rectangle with the same aspect ratio as the drawable which fits into the bounds given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The available content area is the spec size minus padding, whatever the spec mode.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The ancestor is consulted only when at least one ratio differs from 1.0; with both at
        // 1.0 the spec sizes stay unchanged even if ratioViewId is set.
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Walks up from the direct parent and stops at the first ancestor with a matching id,
            // or at the top of the hierarchy.
            View parent = (View)getParent();
            while (parent != null)
            {
                if (parent.getId() == ratioViewId)
                {
                    // Found the view by ID - adjust max width and height
                    ViewGroup.LayoutParams rp = parent.getLayoutParams();
                    if (rp != null)
                    {
                        // A positive layout width is a fixed pixel size and is used directly;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // last measured size. For example, a measured width of 600, widthRatio 0.5
                        // and padding 20 give w = 280.
                        double w = rp.width > 0 ? (rp.width * widthRatio - paddingWidth) : (parent.getMeasuredWidth() * widthRatio - paddingWidth);
                        double h = rp.height > 0 ? (rp.height * heightRatio - paddingHeight) : (parent.getMeasuredHeight() * heightRatio - paddingHeight);
                        // The ancestor can only lower the maxima, never raise them, and
                        // non-positive results are ignored.
                        if (h > 0 && maxHeight > h)
                        {
                            maxHeight = h;
                        }
                        if (w > 0 && maxWidth > w)
                        {
                            maxWidth = w;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d == null)
        {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
        else if (adjustHeight && adjustWidth)
        {
            double drawableWidth = d.getIntrinsicWidth();
            double drawableHeight = d.getIntrinsicHeight();
            // A drawable without an intrinsic size reports -1, so it falls through to default
            // measurement.
            if (drawableWidth > 0 && drawableHeight > 0)
            {
                // Taking the smaller fit keeps both bounds: maxima 300x400 and a 100x50 drawable
                // give scale min(3, 8) = 3. That is 300x150 plus padding, both EXACTLY, and the
                // +0.5 rounds to the nearest pixel.
                double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(drawableHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
            }
            else
            {
                super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            }
        }
        else if (adjustWidth)
        {
            double drawableWidth = d.getIntrinsicWidth();
            if (drawableWidth > 0)
            {
                // With only bit 1 set, the width spec passes through and the height is derived
                // from maxWidth: maxWidth 300 and a 200x100 drawable give 150 plus padding,
                // EXACTLY.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxWidth * d.getIntrinsicHeight() / drawableWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
            }
            else
            {
                super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            }
        }
        else if (adjustHeight)
        {
            double drawableHeight = d.getIntrinsicHeight();
            if (drawableHeight > 0)
            {
                // This is the mirror case: width = intrinsic width * maxHeight / intrinsic height,
                // so maxHeight 200 and a 100x50 drawable give 400 plus padding.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicWidth() * maxHeight / drawableHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
