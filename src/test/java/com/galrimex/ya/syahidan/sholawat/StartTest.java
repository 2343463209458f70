/*
 * Resolves the launch intent from the package manager, builds that activity through full setup,
 * prints every visible non-empty text in its view tree and writes a PNG of the decor view to
 * target/launcher.png. It then clicks each of the four list rows in turn and checks the activity
 * or store link each one starts. Native graphics mode is set so drawing the decor view produces
 * real pixels for the PNG.
 */
package com.galrimex.ya.syahidan.sholawat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the system would: the manifest's launcher, which lists and opens each screen.
 * Also the README's start command: prints what the launcher shows and saves target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherListsAndOpensEachScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        assertNotNull(AndromoApplication.getAppContext());
        // The launcher class is read from the manifest's launch intent rather than named, so the
        // test follows whichever activity the manifest marks as launcher.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        View decor = launcher.getWindow().getDecorView();
        System.out.println("Launcher screen:");
        print(decor);
        // Sized from the decor view after setup has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create
        // directories.
        try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ListView list = launcher.findViewById(android.R.id.list);
        assertEquals(4, list.getCount());
        // null marks the row that opens a market link instead of an activity; that row is checked
        // by its data string below.
        Class<?>[] screens = { Audio281937.class, Html81117.class, null, AndromoAboutActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // getChildAt(i) relies on all four rows being laid out as children; both the position
            // and the id passed are i.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (screens[i] != null) {
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
            } else {
                assertEquals("market://details?id=com.galrimex.ya.syahidan.sholawat", next.getDataString());
            }
        }
    }

    private static void print(View view) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
