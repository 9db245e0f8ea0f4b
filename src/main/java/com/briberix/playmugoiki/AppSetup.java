package com.briberix.playmugoiki;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Application start-up work, run from {@link AndromoApplication#onCreate()}.
 */
final class AppSetup {

    private AppSetup() {
    }

    /** Applies the stored analytics consent; without a stored answer consent is not granted. */
    static void init() {
        Context context = AndromoApplication.getContext();
        boolean granted = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(Analytics.CONSENT_PREFERENCE, false);
        AndromoApplication.applyAnalyticsConsent(granted);
    }
}
