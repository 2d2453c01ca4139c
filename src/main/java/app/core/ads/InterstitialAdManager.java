/*
 * Wraps one interstitial ad from the mediation SDK behind a process-wide singleton:
 * loadInterstitial creates and loads the ad, isAdReady or tryShow checks it, and showInterstitial
 * displays it. Listener callbacks pass show, close and click events to the game under the most
 * recently given gameEntry, and report each stage to logging and analytics. After a close, a
 * display failure or a load failure, a main-thread task polls every five seconds and loads again
 * until an ad is ready. setAdUnitId must be called before loadInterstitial, or no ad object is
 * created.
 */
package app.core.ads;

import android.app.Activity;
import android.text.TextUtils;

import app.core.MainThread;
import app.core.analytics.AdEventTracker;
import app.core.log.SdkLogger;

import cn.net.solvono.sharetracesdk.TaichiTool;
import cn.net.solvono.sharetracesdk.bridge.SDKCallbackManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.Date;

public class InterstitialAdManager {

    private static final String TAG = "ShareTraceInterAd";

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static InterstitialAdManager instance = new InterstitialAdManager();
    // Inter AdUnit ID：
    private String adUnitId = "";
    private MaxInterstitialAd interstitialAd;
    /**
     * Holds the last entry passed to isAdReady or showInterstitial. Every game callback and the
     * reload poll use this value, so a later check changes where pending callbacks go.
     */
    private String gameEntry = "";
    /**
     * Holds epoch milliseconds of the last display or close, and stays 0 until either happens.
     */
    private long lastShownTime = 0;
    // Keeps retrying every few seconds until an ad is ready
    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            // isAdReady calls loadAd when no ad is ready, so each tick both requests an ad and
            // schedules itself again. The loop ends only once an ad reports ready.
            if (!isAdReady(gameEntry)) postReload();
        }
    };

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        return instance;
    }

    private void postReload() {
        // Removing any pending copy first keeps at most one tick queued, so repeated failures do
        // not start parallel loops.
        cancelReload();
        MainThread.getMainHandler().postDelayed(reloadRunnable, 5000);
    }

    private void cancelReload() {
        MainThread.getMainHandler().removeCallbacks(reloadRunnable);
    }

    public void updateLastShownTime() {
        lastShownTime = new Date().getTime();
    }

    public long getLastShownTime() {
        return lastShownTime;
    }

    // Setting the advertising unit.
    public InterstitialAdManager setAdUnitId(String unitId) {
        adUnitId = unitId;
        return this;
    }

    // loading an ad unit.
    public void loadInterstitial(Activity activity) {
        // With no unit ID nothing is created, and any ad object from an earlier call stays in
        // place.
        if (TextUtils.isEmpty(adUnitId)) {
            SdkLogger.getInstance().logError(TAG, "unit is is empty");
        } else {
            // Each call replaces the ad object, so an earlier instance and its listener are no
            // longer used by this manager.
            interstitialAd = new MaxInterstitialAd(adUnitId, activity);
            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
                    AdEventTracker.getInstance().trackAdImpression("interstitial_onAdLoaded", ad);
                    SdkLogger.getInstance().logError(TAG, "onAdLoaded--" + ad.getAdUnitId());
                    // The "fill" event reports this manager's unit ID field, not the ID carried by
                    // the loaded ad.
                    AdEventTracker.getInstance().reportAdEvent("fill", "inter", adUnitId, ad);

                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    SDKCallbackManager.getInstance().callbackToGame(
                            "onInterstitialAdShow",
                            gameEntry);
                    AdEventTracker.getInstance().trackAdImpression("interstitial_onAdDisplayed", ad);
                    SdkLogger.getInstance().logError(TAG, "onAdDisplayed--" + ad.getAdUnitId());
                    // The time is stamped at display and again at close, so the stored value ends
                    // up at the close.
                    updateLastShownTime();

                    // interplay 埋点
                    SensorsDataAPI.sharedInstance().trackTimerStart("InterPlay");
                    AdEventTracker.getInstance().reportAdEvent("impression", "inter", adUnitId, ad);
                    // 上报展示次数 (Impression)
                    TaichiTool.getInstance().reportImpression(ad);

                    // 上报第一档收入 (one-day revenue tiers)
                    TaichiTool.getInstance().reportThreshold(ad.getRevenue());

                    // 上报总收入 (累加)
                    TaichiTool.getInstance().reportTotal(ad.getRevenue());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    SDKCallbackManager.getInstance().callbackToGame(
                            "onInterstitialAdClose",
                            gameEntry);
                    AdEventTracker.getInstance().trackAdImpression("interstitial_onAdHidden", ad);
                    SdkLogger.getInstance().logError(TAG, "onAdHidden--" + ad.getAdUnitId());
                    // A shown interstitial is used up, so the next one is loaded right away. The
                    // poll is a backup in case that load never becomes ready.
                    if (interstitialAd != null) {
                        interstitialAd.loadAd();
                        postReload();
                    }

                    updateLastShownTime();

                    // interplay 埋点
                    SensorsDataAPI.sharedInstance().trackTimerEnd("InterPlay");
                    AdEventTracker.getInstance().reportAdEvent("close", "inter", adUnitId, ad);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    if (error != null) {
                        AdEventTracker.getInstance().trackAdError("interstitial_onAdDisplayFailed", error);
                        SdkLogger.getInstance().logError(TAG,
                                "onAdDisplayFailed--" + ad.getAdUnitId() + ":::" + error.getCode() + ":::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                    }
                    // The game waits for a close, and the failed ad is used up: load the next one
                    // as after a close.
                    SDKCallbackManager.getInstance().callbackToGame(
                            "onInterstitialAdClose",
                            gameEntry);
                    interstitialAd.loadAd();
                    postReload();
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    SDKCallbackManager.getInstance().callbackToGame(
                            "onInterstitialAdClicked",
                            gameEntry);
                    AdEventTracker.getInstance().trackAdImpression("interstitial_onAdClicked", ad);
                    SdkLogger.getInstance().logError(TAG, "onAdClicked--" + ad.getAdUnitId());
                    AdEventTracker.getInstance().reportAdEvent("click", "inter", adUnitId, ad);
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    if (error != null) {
                        AdEventTracker.getInstance().trackAdError("interstitial_onAdLoadFailed", error);
                        SdkLogger.getInstance().logError(TAG,
                                "onAdLoadFailed--" + adUnitId + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                    }

                    // No load is started here. After five seconds the poll calls isAdReady, and
                    // that call issues the new load.
                    postReload();
                }
            });
            interstitialAd.loadAd();
            // 上报广告请求
            AdEventTracker.getInstance().reportAdEvent("request", "inter", adUnitId, null);
        }
        // This is also reached when the unit ID was empty. In that case the revenue listener goes
        // onto an ad created by an earlier call, if one exists.
        if (interstitialAd != null) {
            interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    SdkLogger.getInstance().logError(TAG, "onAdRevenuePaid:" + ad.getAdUnitId());
                    AdEventTracker.getInstance().trackAdImpression("interstitial_onAdRevenuePaid", ad);
                }
            });
        }
    }

    // Reports an ad request and checks whether an ad is ready
    public boolean tryShow(String gameEntry, String... params) {
        // A request is counted on every call, whether or not an ad is ready. params is never read.
        AdEventTracker.getInstance().reportAdEvent("request", "inter", adUnitId, null);
        return isAdReady(gameEntry);
    }

    public boolean isAdReady(String gameEntry) {
        // gameEntry is stored before the null check, so later callbacks go to this entry even when
        // no ad exists yet.
        this.gameEntry = gameEntry;
        if (interstitialAd == null) {
            return false;
        }
        if (interstitialAd.isReady()) {
            return true;
        } else {
            // A not-ready check doubles as a load request, so repeated calls keep the ad loading.
            interstitialAd.loadAd();
            return false;
        }
    }

    public void showInterstitial(String gameEntry) {
        this.gameEntry = gameEntry;
        // If no ad is ready, nothing is shown and a load starts. No callback reaches the game in
        // that case.
        if (isAdReady(gameEntry)) {
            interstitialAd.showAd();
        }
    }
}
