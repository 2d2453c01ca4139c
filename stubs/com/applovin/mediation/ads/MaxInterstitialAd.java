/*
 * Stand-in for AppLovin MAX's interstitial ad (see AdFill).
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxInterstitialAd {
    private final AdFill fill;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        fill = new AdFill(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        fill.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        fill.revenueListener = listener;
    }

    public void loadAd() {
        fill.load(ad -> { });
    }

    public boolean isReady() {
        return fill.ad != null;
    }

    public void showAd() {
        fill.show(ad -> { });
    }
}
