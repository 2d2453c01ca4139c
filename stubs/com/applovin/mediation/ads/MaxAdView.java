/*
 * Stand-in for AppLovin MAX's banner view (see AdFill): a plain grey strip that is paid for when
 * it fills, and tells its listener when it is clicked.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final AdFill fill;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        fill = new AdFill(adUnitId, MaxAdFormat.BANNER);
        setBackgroundColor(Color.DKGRAY);
        setOnClickListener(view -> {
            if (fill.ad != null) fill.listener.onAdClicked(fill.ad);
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        fill.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        fill.revenueListener = listener;
    }

    /**
     * Fills once; AppLovin's MaxAdView refreshes on its own by default.
     */
    public void loadAd() {
        fill.load(fill::paid);
    }
}
