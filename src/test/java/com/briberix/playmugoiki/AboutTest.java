/*
 * Robolectric tests of the About screen. The first starts the app through AppHost, opens About
 * from the toolbar menu and checks the intent it starts. It then builds the About activity from
 * that intent, checks its labels and the hidden analytics notice, and checks that Up finishes it.
 * The second stores analytics consent, runs AppSetup.init again and checks that the notice is
 * shown.
 */
package com.briberix.playmugoiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The About screen, opened from the options menu; Up closes it. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutItemOpensTheAboutScreenAndUpClosesIt() {
        // AppHost.start resets the host, launches the launcher activity and settles, so the
        // toolbar menu is in place before it is searched.
        Audio607989 main = AppHost.start().get();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.about));
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.about, 0));
        // Robolectric only records started activities, so the test takes the recorded intent and
        // builds the About screen from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Playmugoiki", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        // No consent is stored, so analytics is off and its notice hidden.
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // android.R.id.home is the id the Up button sends as a menu item.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void storedConsentShowsTheAnalyticsNotice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Analytics.CONSENT_PREFERENCE, true).commit();
        // Init runs after consent is stored, so the stored value is the one it reads.
        AppSetup.init();

        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    /**
     * Assumes the id belongs to a TextView; any other view fails the cast.
     */
    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
