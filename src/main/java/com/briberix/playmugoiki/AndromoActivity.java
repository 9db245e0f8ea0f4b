package com.briberix.playmugoiki;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, uses the
 * layout's toolbar as the action bar, and adds the About item to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Our app bar widget, or null when the toolbar is disabled or missing. */
    protected Toolbar toolbar;

    /** Sets this screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Kind of screen, as reported to analytics (e.g. "Audio"). */
    protected abstract String getActivityTypeForAnalytics();

    /** Title of the screen, as reported to analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens that lead here; empty for a top-level screen. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up can reach a parent screen, which shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /** True for a screen that shows the detail of an item picked on another screen. */
    protected abstract boolean isDetailActivity();

    /** False for a screen without a toolbar: its layout's toolbar is then not used. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the status bar itself; otherwise it takes colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called with a colour taken from the toolbar's image (-1 when none was found) and the text
     * colour that reads on it (-1 for the theme's).
     */
    protected abstract void onToolbarSwatchReady(int color, int toolbarTextColor);

    /** Called when ads that were put off may load; the base screen has no ad of its own. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 21 && !getHandleCustomWindowColor()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }

        setContentView();

        toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets the toolbar's title, or the window's when there is no action bar.
     *
     * @param resId String resource of the title
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Adds the About item after the screen's own items.
     *
     * @param inflater Menu inflater
     * @param menu Options menu
     * @param aboutAsAction True to show About on the toolbar rather than in the overflow
     * @return True, so the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean aboutAsAction) {
        inflater.inflate(R.menu.about_menu, menu);
        MenuItem about = menu.findItem(R.id.about);
        if (about != null && aboutAsAction) {
            about.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return (true);

            case android.R.id.home:
                // Up returns to the screen below, the parent that made Up reachable.
                finish();
                return (true);
        }
        return (super.onOptionsItemSelected(item));
    }

    /**
     * Tells whether a screen's parents, named by its {@link #getParentClassNamesArray()}, can be
     * reached by Up.
     */
    static class ParentReachability {

        /**
         * Up reaches a parent in the "material" navigation style (a toolbar with an Up arrow) when
         * one of the activity's parent class names is an activity this app declares. Names
         * starting with "." are relative to the app's package.
         *
         * @param activity Screen whose parents are checked
         * @param navigationStyle The app's navigation style
         * @return True when a parent screen can be reached
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity)) {
                return (false);
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return (false);
            }
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                if (name.startsWith(".")) {
                    name = activity.getPackageName() + name;
                }
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return (true);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not one of ours; try the next name.
                }
            }
            return (false);
        }
    }
}
