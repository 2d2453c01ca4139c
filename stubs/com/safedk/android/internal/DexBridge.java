/*
 * Stand-in for SafeDK's monitor, which a build plugin injects into the app: it only logs.
 */
package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

public class DexBridge {

    public static void appClassOnCreateBefore(Application application) {
        Log.d("SafeDKStandIn", "appClassOnCreateBefore " + application.getClass().getName());
    }
}
