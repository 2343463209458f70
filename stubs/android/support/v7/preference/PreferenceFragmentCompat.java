/*
 * Stand-in for the support library's PreferenceFragmentCompat: a framework Fragment whose a()
 * builds the preferences.
 */
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    public abstract void a();
}
