/*
 * Robolectric tests, run with native graphics, of the About screen's texts and Up action, of
 * AspectRatioImageView's sizing modes and of how MaxTextureSizeLinearLayout stores canvas limits
 * in TextureSizeHolder. The measure helper builds an image view from attributes inside a parent of
 * a chosen width; the texture test draws first into a software canvas and then into a RenderNode's
 * recording canvas.
 */
package com.galrimex.ya.syahidan.sholawat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The About screen and the custom views it is built from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutAndViewsTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheAppsDetailsAndUpClosesIt() {
        // setup runs create, start and resume, so the views and action bar exist before they are
        // read.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Sholawat Audio", about.getActionBar().getTitle().toString());
        assertEquals("Version 5.0.12", text(about, R.id.app_version));
        assertEquals("Developed by Sample Works", text(about, R.id.app_developer));
        assertEquals("Build 5.0.12/446", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        // android.R.id.home is the Up button's item id; handling it must finish the activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    /** An image of the 200x100 app image measured in a 300x300 space. */
    private static AspectRatioImageView measure(String mode, String widthRatio, int capWidth) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ratioViewId names the parent created below; as the capped case shows, the view's width
        // comes from that parent's layout width times widthRatio.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.ratioViewId, "@id/about_root")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageResource(R.drawable.app_image);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.about_root);
        // capWidth becomes the parent's layout width, which widthRatio is applied to; the height
        // of 300 plays no part in the checks.
        parent.setLayoutParams(new ViewGroup.LayoutParams(capWidth, 300));
        parent.addView(view);
        // Exactly 300 wide and at most 300 tall, the space every case is measured in.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageSizesItselfByMode() {
        // Ratio 1.0 of a 300-wide parent gives width 300, and the 200x100 image's 2:1 shape gives
        // height 300 / 2 = 150.
        AspectRatioImageView both = measure("adjustWidth|adjustHeight", "1.0", 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // A 400-wide parent times 0.5 gives 200, below the 300 offered, and the 2:1 shape makes
        // the height 100.
        AspectRatioImageView capped = measure("adjustWidth|adjustHeight", "0.5", 400);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        // With only the height adjusted, the exact 300 width stays and the height follows the
        // image: 150.
        assertEquals(150, measure("adjustWidth", "1.0", 300).getMeasuredHeight());
        // With only the width adjusted, the 300 height gives 300 * 2 = 600, more than the exact
        // width offered.
        assertEquals(600, measure("adjustHeight", "1.0", 300).getMeasuredWidth());
    }

    @Test
    public void maxTextureSizeIsRecordedFromAnAcceleratedCanvasOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, null);
        software.layout(0, 0, 10, 10);
        // A bitmap-backed canvas is not hardware accelerated, so the shared width must still read
        // 0 afterwards.
        software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureSizeHolder.maxWidth);

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        layout.layout(0, 0, 10, 10);
        // A RenderNode's recording canvas is hardware accelerated, so drawing into it is what
        // stores the limits.
        RenderNode node = new RenderNode("test");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording();
        layout.draw(canvas);
        node.endRecording();
        // The stored values must equal exactly what this canvas reports as its bitmap limits.
        assertEquals(canvas.getMaximumBitmapWidth(), TextureSizeHolder.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureSizeHolder.maxHeight);
        assertTrue(TextureSizeHolder.maxWidth > 0);
        // The accelerated pass must also leave the layout marked not to draw.
        assertTrue(layout.willNotDraw());
    }
}
