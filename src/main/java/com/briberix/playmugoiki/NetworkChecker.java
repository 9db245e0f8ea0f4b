package com.briberix.playmugoiki;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the ConnectivityManager about the active network. When there is no context or manager to
 * ask, the network counts as there: a download then fails on its own and reports the error.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    private static ConnectivityManager getManager() {
        Context context = AndromoApplication.getContext();
        return (context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null);
    }

    /**
     * True when a network could be used (it may still be connecting).
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = getManager();
        if ( manager == null ) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isAvailable());
    }

    public static boolean isConnected() {
        ConnectivityManager manager = getManager();
        if ( manager == null ) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
