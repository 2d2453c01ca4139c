/*
 * Stand-in for AppLovin MAX's ad delivery, shared by MaxRewardedAd, MaxInterstitialAd and
 * MaxAdView: a load fills through the main looper after FILL_MILLIS with an ad that carries
 * {@link #revenue}, and a show runs the display callbacks, then the revenue and hidden ones, or the
 * display failure. Tests and the example set the public fields.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.function.Consumer;

public final class AdFill {
    private static final String TAG = "AppLovinStandIn";
    /** How long the network takes to fill. */
    public static final long FILL_MILLIS = 100;

    /** How many of the next loads, of any unit, fail with no fill. */
    public static int failNextLoads;
    /** The next ad shown fails to display. */
    public static boolean failNextShow;
    /** The user clicks the next ad shown. */
    public static boolean clickNextShow;
    /** What each filled ad earns. */
    public static double revenue = 0.002;

    private final String unitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    MaxAd ad;

    AdFill(String unitId, MaxAdFormat format) {
        this.unitId = unitId;
        this.format = format;
    }

    void load(Consumer<MaxAd> onFilled) {
        Log.i(TAG, "loadAd " + unitId);
        if (ad != null) return;
        boolean fail = failNextLoads > 0;
        if (fail) failNextLoads--;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (ad != null) return;
            if (fail) {
                Log.i(TAG, "no fill " + unitId);
                listener.onAdLoadFailed(unitId, new MaxError(204, "No Fill"));
                return;
            }
            ad = new MaxAd(unitId, format, revenue);
            Log.i(TAG, "filled " + unitId + " revenue " + ad.getRevenue());
            listener.onAdLoaded(ad);
            onFilled.accept(ad);
        }, FILL_MILLIS);
    }

    void show(Consumer<MaxAd> whileShown) {
        Log.i(TAG, "showAd " + unitId);
        MaxAd shown = ad;
        ad = null;
        boolean fail = failNextShow;
        failNextShow = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shown == null || fail) {
                listener.onAdDisplayFailed(shown, new MaxError(-23, shown == null ? "Ad not ready" : "Display failed"));
                return;
            }
            listener.onAdDisplayed(shown);
            whileShown.accept(shown);
            if (clickNextShow) {
                clickNextShow = false;
                listener.onAdClicked(shown);
            }
            paid(shown);
            listener.onAdHidden(shown);
        });
    }

    void paid(MaxAd shown) {
        if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
    }
}
