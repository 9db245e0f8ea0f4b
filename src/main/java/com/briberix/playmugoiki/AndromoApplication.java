package com.briberix.playmugoiki;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

/**
 * Keeps static context and resources, set in onCreate.
 */
public class AndromoApplication extends AirBopApplication {

    // Context that exists for the entire lifetime of our application
    private static Context context;

    // Application resources
    private static Resources resources;

    /**
     * Returns null until onCreate has run; applyAnalyticsConsent passes this context to
     * Analytics.disable.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Apply data-gathering consent
     *
     * @param isConsentGranted Value representing consent
     */
    static void applyAnalyticsConsent(boolean isConsentGranted) {

        // Determine if we should enable or disable (opt-out) analytics
        if (isConsentGranted) {
            // Enable analytics (opt-in)
            Analytics.enable();
        } else {
            // Disable analytics (opt-out)
            Analytics.disable(AndromoApplication.context);
        }

    }

    /**
     * Our base context is being attached to the system, so now
     * we enable multidex support
     *
     * @param base Base context
     */
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load.
        super.attachBaseContext(base);

        // Enable multidex
        MultiDex.install(this);
    }

    /**
     * Our application is starting
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Define our resources
        resources = getResources();

        // Obtain application context
        context = this.getApplicationContext();

        // Runs after context and resources are set.
        AppSetup.init();
    }

}
