package com.briberix.playmugoiki;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service. No ad SDK is part of this build: no ad is loaded, and the ad
 * container keeps whatever it holds (the layouts give it no content).
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the container; loads nothing.
     *
     * @param activity Screen showing the ad
     * @param container Ad container, may be null
     */
    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the loaded ads; there are none. */
    static void refresh() {
    }
}
