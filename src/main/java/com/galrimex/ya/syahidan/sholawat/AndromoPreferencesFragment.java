package com.galrimex.ya.syahidan.sholawat;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override a() has an empty body, so this fragment adds nothing of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void a()
    {
    }

}
