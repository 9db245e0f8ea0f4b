package com.briberix.playmugoiki;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty final body, so subclasses cannot override onCreatePreferences.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

}
