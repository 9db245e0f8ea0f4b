package com.briberix.playmugoiki;

import android.app.Application;

/**
 * STAND-IN for the push-notification SDK's Application base class. The SDK is not part of this
 * build, so this is a bare Application: no push registration, no messages.
 */
public class AirBopApplication extends Application {
}
