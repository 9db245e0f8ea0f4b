package com.briberix.playmugoiki;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty final body, so subclasses cannot override a().
     */
    @Override
    public final void a() {
    }

}
