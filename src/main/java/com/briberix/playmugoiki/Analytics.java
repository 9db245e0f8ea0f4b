package com.briberix.playmugoiki;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Analytics switch, set from the user's data-gathering consent. The app sends no events; the
 * switch decides whether the About screen shows the analytics notice.
 */
final class Analytics {

    /** Preference (in the default shared preferences) holding the stored consent. */
    static final String CONSENT_PREFERENCE = "analytics_consent";

    private static volatile boolean enabled;

    private Analytics() {
    }

    /** Opts in. */
    static void enable() {
        enabled = true;
    }

    /**
     * Opts out and stores the refusal, so later starts stay opted out.
     *
     * @param context Context for the preferences; null before the application is created
     */
    static void disable(Context context) {
        enabled = false;
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(CONSENT_PREFERENCE, false).apply();
        }
    }

    /** @return True after {@link #enable()}, false after {@link #disable(Context)} */
    static boolean isAnalyticsEnabled() {
        return (enabled);
    }
}
