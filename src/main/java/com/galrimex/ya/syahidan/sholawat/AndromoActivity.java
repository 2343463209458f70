/*
 * Each content screen subclasses this and supplies its layout, its toolbar switch and its parent
 * screens through the abstract methods. onCreate sets the layout first and then installs
 * R.id.toolbar as the action bar, showing Up when isParentReachable says so. onPostCreate resolves
 * colorPrimary and passes it, with a matching text colour, to onToolbarSwatchReady for subclasses
 * to apply. Pressing Up asks ParentChecker for the first parent class that loads, brings it to the
 * front and finishes this screen.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the content screens: sets the layout, the toolbar with its title and colours, and the
 * Up arrow back to the parent screen named in getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Fully qualified class names, tried in order by ParentChecker.findParent; if none of them
     * loads, Up only finishes the screen.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById; otherwise the toolbar is not in the view tree yet and the
        // null check below skips the whole setup.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            boolean up = isParentReachable();
            // getSupportActionBar is non-null here because setSupportActionBar has just installed
            // the toolbar.
            ab.setDisplayHomeAsUpEnabled(up);
            ab.setHomeButtonEnabled(up);
        }
    }

    /**
     * The screen's own views exist by now, so they can take the toolbar's colours. The swatch's
     * text colour is the black or white that reads on it, at the opacity of primary text, so that
     * white is never taken for -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // When the swatch resolves to -1 the text colour is -1 too, so neither colour is set.
            onToolbarSwatchReady(swatchColor, swatchColor != -1 ? ThemeUtils.getContrastColor(swatchColor) & 0xDEFFFFFF : -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the toolbar has its background and text colours; -1 is no colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen, which is brought to the front.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP reuses a running instance of the parent and drops the
                // screens above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Runs even when no parent class loads, so Up always leaves this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be reached from it.
     */
    static class ParentChecker {

        /**
         * The first parent class that this app holds, or null.
         */
        static Class<?> findParent(AndromoActivity activity) {
            // The first name that loads wins, so the order of getParentClassNamesArray sets which
            // parent is used.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return null;
        }

        /**
         * The style names the theme family the Up arrow is drawn for; every theme of this app is
         * a material one.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }
}
