/*
 * Stand-in for Firebase Analytics: each event is logged and kept in events.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    /** Each event as "name value". */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Null params throw here, while Firebase accepts them.
        String event = name + " " + params.getDouble("value");
        events.add(event);
        Log.i("FirebaseStandIn", "logEvent " + event + " " + params.getString("currency"));
    }
}
