/*
 * Stand-in for what AppLovin MAX's rewarded and interstitial ads share (see AdFill).
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;

abstract class MaxFullscreenAd {
    final AdFill fill;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        fill = new AdFill(adUnitId, format);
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
}
