/*
 * Stand-in for the Adjust SDK, whose attribution server can't be had here: onCreate registers the
 * install under an adid kept per install and delivers its attribution through the main looper,
 * organic unless installAttribution is set. Tracked events are logged and kept in trackedEvents.
 */
package com.adjust.sdk;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    private static final String TAG = "AdjustStandIn";
    /** The attribution that the server gives this install; null: organic. */
    public static AdjustAttribution installAttribution;
    /** Each tracked event as "token revenue currency". */
    public static final List<String> trackedEvents = new CopyOnWriteArrayList<>();
    private static AdjustConfig config;
    private static String adid;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        SharedPreferences prefs = adjustConfig.context.getSharedPreferences("adjust_stand_in", 0);
        adid = prefs.getString("adid", null);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("adid", adid).apply();
        }
        Log.i(TAG, "onCreate " + adjustConfig.appToken + " " + adjustConfig.environment + " adid " + adid);
        new Handler(Looper.getMainLooper()).post(() -> {
            AdjustAttribution attribution = installAttribution;
            if (attribution == null) {
                attribution = new AdjustAttribution();
                attribution.network = "Organic";
                attribution.costAmount = Double.NaN;
            }
            deliverAttribution(attribution);
        });
    }

    /** The server tells the app of a (changed) attribution. */
    public static void deliverAttribution(AdjustAttribution attribution) {
        Log.i(TAG, "attribution " + attribution);
        if (config.listener != null) config.listener.onAttributionChanged(attribution);
    }

    /**
     * This only logs, unlike Adjust, whose onResume and onPause mark a session's start and end.
     */
    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static String getAdid() {
        return adid;
    }

    public static void trackEvent(AdjustEvent event) {
        String tracked = event.eventToken + " " + event.revenue + " " + event.currency;
        Log.i(TAG, "trackEvent " + tracked);
        trackedEvents.add(tracked);
    }
}
