package com.briberix.playmugoiki;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * @param context Context
     * @return The manifest's versionName, or "" when the package cannot be read
     */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return (name != null ? name : "");
        } catch (PackageManager.NameNotFoundException e) {
            return ("");
        }
    }
}
