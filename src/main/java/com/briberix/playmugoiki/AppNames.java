package com.briberix.playmugoiki;

import android.content.Context;

/**
 * The app's names, one per theme, from the app_names array.
 */
final class AppNames {

    private AppNames() {
    }

    /**
     * @param context Context
     * @param index Theme index
     * @return The name for that theme; the app's label when the index has no name
     */
    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.app_names);
        if (index >= 0 && index < names.length) {
            return (names[index]);
        }
        return (context.getString(R.string.app_name));
    }

    /**
     * @param context Context
     * @return Index of the first name, or -1 when the array is empty
     */
    static int getDefaultIndex(Context context) {
        return (context.getResources().getStringArray(R.array.app_names).length > 0 ? 0 : -1);
    }
}
