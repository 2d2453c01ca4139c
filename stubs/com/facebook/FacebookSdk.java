/*
 * Stand-in for the Facebook SDK, which is not served here: no app id is configured, so it is not
 * initialised; the settings are only logged.
 */
package com.facebook;

import android.util.Log;

public class FacebookSdk {
    private static final String TAG = "FacebookStandIn";

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i(TAG, "autoLogAppEvents " + enabled);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.i(TAG, "advertiserIDCollection " + enabled);
    }

    public static boolean isInitialized() {
        return false;
    }

    public static String getApplicationId() {
        return null;
    }

    public static String getClientToken() {
        return null;
    }
}
