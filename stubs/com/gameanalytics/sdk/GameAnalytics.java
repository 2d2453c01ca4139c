/*
 * Stand-in for the GameAnalytics SDK, which is not served here: once initialised, each event is
 * logged and kept in events; before that it is dropped.
 */
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameAnalytics {
    private static final String TAG = "GameAnalyticsStandIn";
    /** Each event as "design id", "design id {fields}" or "business currency amount type id cart". */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private static String gameKey;

    /**
     * These do nothing here; in GameAnalytics they switch its logging on or off.
     */
    public static void setEnabledVerboseLog(boolean enabled) {
    }

    public static void setEnabledInfoLog(boolean enabled) {
    }

    public static void configureAutoDetectAppVersion(boolean enabled) {
    }

    public static void initialize(Activity activity, String gameKey, String secretKey) {
        GameAnalytics.gameKey = gameKey;
        Log.i(TAG, "initialize " + gameKey);
    }

    public static void addDesignEvent(String eventId) {
        add("design " + eventId);
    }

    public static void addDesignEvent(String eventId, Map<String, Object> fields) {
        add("design " + eventId + " " + fields);
    }

    public static void addBusinessEvent(String currency, int amount, String itemType, String itemId, String cartType) {
        add("business " + currency + " " + amount + " " + itemType + " " + itemId + " " + cartType);
    }

    private static void add(String event) {
        if (gameKey == null) {
            Log.w(TAG, "not initialised, dropped: " + event);
            return;
        }
        events.add(event);
        Log.i(TAG, event);
    }
}
