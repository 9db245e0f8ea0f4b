package com.briberix.playmugoiki;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

@SuppressWarnings({"ConstantConditions"})
public class AndromoAboutActivity extends AppCompatActivity {

    /** Our app bar or action bar widget. */
    protected Toolbar toolbar;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar color
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }

        // Set the content view
        setContentView(R.layout.about_layout);

        // Get the toolbar (app bar) view
        toolbar = findViewById(R.id.toolbar);

        // If we have a toolbar widget, tell the activity to use it as our action bar
        if (toolbar != null) {
            // Must run before getSupportActionBar below; without a toolbar the action bar can be
            // null, so it is null-checked.
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();

            actionBar.setDisplayShowCustomEnabled(false);

            // Only a window action bar carries tabs; a toolbar's throws on removeAllTabs.
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                actionBar.removeAllTabs();
            }

            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setHomeButtonEnabled(true);

            // Set the title of the about dialog box
            actionBar.setTitle(getString(R.string.about_dialog_title,
                    getString(R.string.app_name)));
        }

        // Every view lookup is null-checked so a layout lacking one of these ids still opens.
        TextView appVersion = findViewById(R.id.app_version);

        if (appVersion != null) {
            // Html.fromHtml renders markup from the format string and the version text.
            appVersion.setText(Html.fromHtml(
                    getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }

        TextView appDeveloper = findViewById(R.id.app_developer);

        if (appDeveloper != null) {
            // The name is wrapped in bold tags, which show only because the result goes through
            // Html.fromHtml.
            appDeveloper.setText(Html.fromHtml(
                    getString(R.string.about_dialog_developed_by,
                            "<b>Example Studio</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = findViewById(R.id.build_version);

        if (buildVersion != null) {
            // Set as plain text, so any markup here would show literally.
            buildVersion.setText(getString(R.string.about_dialog_build_version,
                    "5.1.2/476"));
        }

        TextView copyright = findViewById(R.id.copyright);

        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright,
                    "2019"));
        }

        // Show analytics notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // GONE rather than INVISIBLE so the notice takes no space; checked only when the
            // activity is created.
            analyticsNotice.setVisibility(Analytics.isAnalyticsEnabled() ? View.VISIBLE : View.GONE);
        }

        // Separator line
        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // Andromo section
        View andromoLayout = findViewById(R.id.about_andromo);
        // The Andromo section, logo, banner and custom text are always hidden.
        if (andromoLayout != null) {
            andromoLayout.setVisibility(View.GONE);
        }

        // Andromo logo
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        // Andromo banner
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        // Custom content
        TextView customText = findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    /**
     * Menu item selected
     *
     * @param item Menu item
     * @return Result of the base implementation
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up to activity
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen instead of navigating to a parent, and the item still goes to
            // the base class.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
