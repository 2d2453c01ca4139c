/*
 * Stand-in for AppLovin MAX's interstitial ad (see AdFill).
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAd {

    /**
     * The activity is ignored here; MAX shows the ad in it.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        fill.listener = listener;
    }

    public void showAd() {
        fill.show(ad -> { });
    }
}
