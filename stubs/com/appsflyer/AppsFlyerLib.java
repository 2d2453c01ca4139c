/*
 * Stand-in for the AppsFlyer SDK, whose attribution server can't be had here: start delivers the
 * install's conversion data through the main looper, with af_status (Organic unless afStatus is
 * set) and is_first_launch, true on the install's first start only; with conversionFailure set it
 * reports that failure instead.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStandIn";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    public static String afStatus = "Organic";
    public static String mediaSource;
    public static String conversionFailure;

    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.i(TAG, "init " + devKey);
        this.listener = listener;
        return this;
    }

    public void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer_stand_in", 0);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        AppsFlyerConversionListener current = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (conversionFailure != null) {
                Log.i(TAG, "conversion failed " + conversionFailure);
                current.onConversionDataFail(conversionFailure);
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", afStatus);
            data.put("is_first_launch", firstLaunch);
            if (mediaSource != null) data.put("media_source", mediaSource);
            Log.i(TAG, "conversion " + data);
            current.onConversionDataSuccess(data);
        });
    }
}
