/*
 * A LinearLayout that uses its first draw to record the canvas's largest bitmap width and height
 * into TextureSizeHolder, when the canvas is hardware accelerated, and then stops drawing itself.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout with no background skips onDraw, and the measurement is only taken there.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // Records the maximum bitmap size once, then stops drawing
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A software canvas leaves the stored sizes unchanged.
            if (canvas.isHardwareAccelerated()) {
                TextureSizeHolder.maxWidth = canvas.getMaximumBitmapWidth();
                TextureSizeHolder.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Later frames skip onDraw, so each view takes the measurement once.
        setWillNotDraw(true);
    }

}
