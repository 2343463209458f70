/*
 * Stand-in for the support library's PreferenceFragmentCompat: a framework Fragment whose
 * onCreatePreferences builds the preferences.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * Nothing here calls it, while the library calls it from onCreate.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
