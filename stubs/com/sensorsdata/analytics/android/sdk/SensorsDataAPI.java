/*
 * Stand-in for the Sensors Data analytics SDK, which is not served here: each tracked event is
 * logged and kept in events with the super properties merged in; one distinct id per install.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SensorsDataAPI {
    private static final String TAG = "SensorsDataStandIn";
    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();

    /** Each tracked event as "name {properties}". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** The options it was started with. */
    public SAConfigOptions options;
    private final JSONObject superProperties = new JSONObject();
    private final Map<String, Long> timers = new HashMap<>();
    private String distinctId;

    public static SensorsDataAPI sharedInstance() {
        return INSTANCE;
    }

    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        SharedPreferences prefs = context.getSharedPreferences("sensorsdata_stand_in", 0);
        String id = prefs.getString("distinct_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("distinct_id", id).apply();
        }
        INSTANCE.distinctId = id;
        INSTANCE.options = options;
        Log.i(TAG, "start " + options.serverUrl + " bulk " + options.flushBulkSize + " interval " + options.flushInterval
                + " distinct id " + id);
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    /**
     * Only records and logs the event here; the Sensors Data SDK also queues it and sends it to
     * the server.
     */
    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            merge(superProperties, event);
            if (properties != null) merge(properties, event);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
        events.add(eventName + " " + event);
        Log.i(TAG, "track " + eventName + " " + event);
    }

    public synchronized void trackTimerStart(String eventName) {
        timers.put(eventName, SystemClock.elapsedRealtime());
    }

    public synchronized void trackTimerEnd(String eventName) {
        Long start = timers.remove(eventName);
        JSONObject duration = new JSONObject();
        try {
            if (start != null) duration.put("event_duration", (SystemClock.elapsedRealtime() - start) / 1000d);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
        track(eventName, duration);
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        try {
            merge(properties, superProperties);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    public String getDistinctId() {
        return distinctId;
    }

    /**
     * Tracks on every call here, unlike the Sensors Data SDK, which records an installation only
     * once per install.
     */
    public void trackInstallation(String eventName, JSONObject properties) {
        track(eventName, properties);
    }

    public void trackAppInstall() {
        track("$AppInstall");
    }

    /**
     * Only logs the flag here; the Sensors Data SDK switches its own logging on or off.
     */
    public void enableLog(boolean enable) {
        Log.i(TAG, "enableLog " + enable);
    }

    private static void merge(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
