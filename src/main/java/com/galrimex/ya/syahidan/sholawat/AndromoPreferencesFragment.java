package com.galrimex.ya.syahidan.sholawat;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * onCreatePreferences has an empty body, so this fragment adds nothing of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }

}
