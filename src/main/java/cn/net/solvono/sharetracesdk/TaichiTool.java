/*
 * Sends ad revenue events to Firebase Analytics, skipping every report when the Firebase Analytics
 * class is absent. Single impressions are logged directly. Revenue also feeds two totals kept in
 * preferences. The first is a daily total that fires a Firebase event whenever it crosses one of
 * the percentile thresholds read from SDKApplication.thresholds. The second is a running total
 * that is logged and cleared each time it reaches 0.01.
 */
package cn.net.solvono.sharetracesdk;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import app.core.log.OneDayWindow;
import app.core.log.PrefsHelper;
import app.core.log.SdkLogger;

import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class TaichiTool {
    private static final TaichiTool INSTANCE = new TaichiTool();
    private static final String TAG = "ShareTraceTaichi";
    /**
     * Captured once when the class loads, so the class must first be used after
     * SDKApplication.onCreate has set the static field, or this stays null.
     */
    private final Application context;

    private TaichiTool() {
        context = SDKApplication.application;
    }

    public static TaichiTool getInstance() {
        return INSTANCE;
    }

    public void reportImpression(MaxAd ad) {
        if (!firebaseInit()) return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putDouble("value", ad.getRevenue());
        bundle.putString("currency", "USD");
        bundle.putString("adNetwork", ad.getNetworkName());
        bundle.putString("adFormat", ad.getFormat().getDisplayName());
        mFirebaseAnalytics.logEvent("Ad_Impression_Revenue", bundle);
    }

    /**
     * Returns without adding revenue when no threshold JSON is set. Revenue earned in that state
     * is never added to the daily total.
     */
    public void reportThreshold(double revenue) {
        if (!firebaseInit()) return;
        String json = SDKApplication.thresholds;
        if (TextUtils.isEmpty(json)) return;
        float previousAdRevenue = PrefsHelper.getFloat(context, "TaichitCPAOnedayAdRevenueCache", 0);
        long onedaystart = PrefsHelper.getLong(context, "onedaystart", 0);
        long onedayend = PrefsHelper.getLong(context, "onedayend", 0);
        // Both bounds being 0 means no window was ever stored. As with a time outside the stored
        // window, this drops the old total and saves the bounds of a new window from OneDayWindow.
        if (onedaystart == 0 && onedayend == 0) {
            previousAdRevenue = 0;
            PrefsHelper.putLong(context, "onedaystart", OneDayWindow.getStartTime());
            PrefsHelper.putLong(context, "onedayend", OneDayWindow.getEndTime());
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime < onedaystart || currentTime > onedayend) {
                previousAdRevenue = 0;
                PrefsHelper.putLong(context, "onedaystart", OneDayWindow.getStartTime());
                PrefsHelper.putLong(context, "onedayend", OneDayWindow.getEndTime());
            }
        }
        // The total is kept as a float, so small revenues lose some precision. Both the old and
        // the new values are passed on so that only newly crossed thresholds fire.
        float currentAdRevenue = (float) (previousAdRevenue + revenue);
        PrefsHelper.putFloat(context, "TaichitCPAOnedayAdRevenueCache", currentAdRevenue);
        LogTaichiTcpaFirebaseAdRevenueEvent(previousAdRevenue, currentAdRevenue, json);
    }

    public void reportTotal(double revenue) {
        if (!firebaseInit()) return;
        // Revenue builds up until the sum reaches 0.01. For example, 0.004 then 0.007 gives 0.011,
        // which is logged as one event and resets the total to 0. A lone 0.004 is only stored.
        float TaichiTroasCache = (float) (PrefsHelper.getFloat(context, "TaichiTroasCache", 0) + revenue);
        if (TaichiTroasCache >= 0.01) {
            LogTaichiTroasFirebaseAdRevenueEvent(TaichiTroasCache);
            PrefsHelper.putFloat(context, "TaichiTroasCache", 0f);
        } else {
            PrefsHelper.putFloat(context, "TaichiTroasCache", TaichiTroasCache);
        }
    }

    private void LogTaichiTcpaFirebaseAdRevenueEvent(float previousAdsLTV, float currentAdsLTV, String json) {
        SdkLogger.getInstance().logError(TAG, "previousAdsLTV::" + previousAdsLTV + ", currentAdsLTV::" + currentAdsLTV);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optDouble returns NaN for a missing key, and any comparison with NaN is false, so a
            // missing threshold never fires.
            double top50 = jsonObject.optDouble("top50");
            double top40 = jsonObject.optDouble("top40");
            double top30 = jsonObject.optDouble("top30");
            double top20 = jsonObject.optDouble("top20");
            double top10 = jsonObject.optDouble("top10");
            SdkLogger.getInstance().logError(TAG, top10 + "::" + top20 + "::" + top30 + "::" + top40 + "::" + top50);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // Each array index maps to one event name in the switch below, from Top50 at 0 to
            // Top10 at 4.
            double[] topPercentValues = new double[]{top50, top40, top30, top20, top10};
            for (int i = 0; i < topPercentValues.length; i++) {
                // A threshold fires only when this call moves the total from below it to at or
                // above it. With top50=0.1 and top40=0.2, going from 0.15 to 0.25 fires only
                // Top40. One large revenue can fire several events in a single call.
                if (previousAdsLTV < topPercentValues[i] && currentAdsLTV >= topPercentValues[i]) {
                    Bundle bundle = new Bundle();
                    // The event value is the threshold that was crossed, not the revenue total.
                    bundle.putDouble("value", topPercentValues[i]);
                    bundle.putString("currency", "USD");
                    String TaichiEventName = null;
                    switch (i) {
                        case 0:
                            TaichiEventName = "AdLTV_OneDay_Top50Percent";
                            break;
                        case 1:
                            TaichiEventName = "AdLTV_OneDay_Top40Percent";
                            break;
                        case 2:
                            TaichiEventName = "AdLTV_OneDay_Top30Percent";
                            break;
                        case 3:
                            TaichiEventName = "AdLTV_OneDay_Top20Percent";
                            break;
                        case 4:
                            TaichiEventName = "AdLTV_OneDay_Top10Percent";
                    }
                    SdkLogger.getInstance().logError(TAG, "TaichiEventName::" + TaichiEventName);
                    firebaseAnalytics.logEvent(TaichiEventName, bundle);
                }
            }
        } catch (JSONException e) {
            SdkLogger.getInstance().logError(TAG, "error::" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void LogTaichiTroasFirebaseAdRevenueEvent(float TaichiTroasCache) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putDouble("value", TaichiTroasCache);
        bundle.putString("currency", "USD");
        mFirebaseAnalytics.logEvent("Total_Ads_Revenue_001", bundle);
    }

    private boolean firebaseInit() {
        boolean firebaseInit;
        try {
            // The class is looked up again on every report rather than cached.
            Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            firebaseInit = true;
        } catch (ClassNotFoundException e) {
            firebaseInit = false;
        }

        return firebaseInit;
    }
}
