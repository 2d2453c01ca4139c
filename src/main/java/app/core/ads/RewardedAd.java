/*
 * Loads one AppLovin MAX rewarded ad, reports whether it is ready, shows it on request and
 * forwards play, click, reward and close events to the game with the caller's entry string. load
 * builds the ad and its listener, starts the first load and arms a retry on the main thread. While
 * the ad is not ready, the retry calls tryShow every five seconds, which restarts the load, until
 * onAdLoaded cancels it or tryShow finds the ad ready. After each close or failed display the next
 * ad is loaded and the retry armed again.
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
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

/**
 * sharetrace
 * <p>
 * Manage rewarded ads
 */
public class RewardedAd {
    private static final String TAG = "ShareTraceRewardedAd";
    private MaxRewardedAd ad;
    /**
     * Shared through getInstance(); every caller reads and writes the same ad and gameEntry.
     */
    private static RewardedAd instance = new RewardedAd();
    // rewarded ad unit id
    private String unitId = "";
    /**
     * Holds the entry from the latest show, tryShow or requestAd call; every game callback carries
     * this value, so a later request changes what an ad already on screen reports.
     */
    private String gameEntry = "";
    /**
     * Stops rescheduling itself once tryShow reports the ad ready; otherwise tryShow has already
     * called loadAd again.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!tryShow(gameEntry)) {
                scheduleRetry();
            }
        }
    };
    // Set retry interval time 5 SECOND
    private static final long RETRY_INTERVAL_MILLIS = 5 * 1000;

    private RewardedAd() {}

    /**
     * @param unitId rewarded ad unit id
     */
    public RewardedAd setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    /**
     * Cancels any pending retry first, so at most one retry is queued on the main handler however
     * often this is called.
     */
    private void scheduleRetry() {
        removeRetryCallbacks();
        MainThread.getMainHandler().postDelayed(retryRunnable, RETRY_INTERVAL_MILLIS);
    }

    /**
     * init ad
     */
    public void load(Activity activity) {
        // Without a unit id no ad is built, ad stays null and tryShow returns false.
        if (TextUtils.isEmpty(unitId)) {
            SdkLogger.getInstance().logError(TAG, "unit is is empty");
            return;
        }
        ad = MaxRewardedAd.getInstance(unitId, activity);
        ad.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                AdEventTracker.getInstance().trackAdImpression("reward_onAdLoaded",ad);
                SdkLogger.getInstance().logError(TAG, "onAdLoaded--" + ad.getAdUnitId());
                // The ad is ready, so the pending retry is dropped.
                removeRetryCallbacks();
                AdEventTracker.getInstance().reportAdEvent("fill", "video", unitId, ad);
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                if (error != null) {
                    AdEventTracker.getInstance().trackAdError("reward_onAdLoadFailed",error);
                    SdkLogger.getInstance().logError(TAG, "onAdLoadFailed--" + adUnitId + "::" + error.getCode() + "::" + error.getMessage()+"::"+error.getAdLoadFailureInfo());
                }
                // A failed load is retried 5 seconds later through tryShow, which calls loadAd
                // again while the ad is not ready.
                scheduleRetry();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                AdEventTracker.getInstance().trackAdImpression("reward_onAdDisplayed",ad);
                SdkLogger.getInstance().logError(TAG, "onAdDisplayed--" + ad.getAdUnitId());
                TaichiTool.getInstance().reportImpression(ad);
                TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                TaichiTool.getInstance().reportTotal(ad.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdClosed", gameEntry);
                AdEventTracker.getInstance().trackAdImpression("reward_onAdHidden",ad);
                SdkLogger.getInstance().logError(TAG, "onAdHidden--" + ad.getAdUnitId());
                // Rewarded ad is hidden. Pre-load the next ad.
                if (RewardedAd.this.ad != null) {
                    RewardedAd.this.ad.loadAd();
                    // keep retrying until the next ad is ready
                    scheduleRetry();
                }
                // Ends the VideoPlay timer started in onRewardedVideoStarted, timing play up to
                // the close.
                SensorsDataAPI.sharedInstance().trackTimerEnd("VideoPlay");
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdPlayClicked", gameEntry);
                AdEventTracker.getInstance().trackAdImpression("reward_onAdClicked",ad);
                SdkLogger.getInstance().logError(TAG, "onAdClicked--" + ad.getAdUnitId());
                AdEventTracker.getInstance().reportAdEvent("click", "video", unitId, ad);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (error != null) {
                    AdEventTracker.getInstance().trackAdError("reward_onAdDisplayFailed",error);
                    SdkLogger.getInstance().logError(TAG, "onAdDisplayFailed--" + ad.getAdUnitId() + ":::" + error.getCode() + ":::" + error.getMessage()+"::"+error.getAdLoadFailureInfo());
                }
                // The game waits for a close, and the failed ad is used up: load the next one
                // as after a close.
                SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdClosed", gameEntry);
                RewardedAd.this.ad.loadAd();
                scheduleRetry();
            }

            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
                SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdPlayStart", gameEntry);
                AdEventTracker.getInstance().trackAdImpression("reward_onRewardedVideoStarted",ad);
                SdkLogger.getInstance().logError(TAG, "onRewardedVideoStarted--" + ad.getAdUnitId());
                SensorsDataAPI.sharedInstance().trackTimerStart("VideoPlay");
                AdEventTracker.getInstance().reportAdEvent("impression", "video", unitId, ad);
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                AdEventTracker.getInstance().trackAdImpression("reward_onRewardedVideoCompleted",ad);
                SdkLogger.getInstance().logError(TAG, "onRewardedVideoCompleted--" + ad.getAdUnitId());
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                SDKCallbackManager.getInstance().callbackToGame("onReward", gameEntry);
                AdEventTracker.getInstance().trackAdImpression("reward_onUserRewarded",ad);
                AdEventTracker.getInstance().trackPayPalEvent("PayPal_reward_success");
                SdkLogger.getInstance().logError(TAG, "onUserRewarded--" + ad.getAdUnitId());
                AdEventTracker.getInstance().reportAdEvent("reward", "video", unitId, ad);
            }
        });
        // Load the first rewarded ad
        ad.loadAd();
        // If the ad is still not ready after 5 seconds, the retry calls loadAd again, and keeps
        // doing so until onAdLoaded cancels it.
        scheduleRetry();
        // Counts this first load as a video request; requestAd reports each later one.
        AdEventTracker.getInstance().reportAdEvent("request", "video", unitId, null);
        ad.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                SdkLogger.getInstance().logError(TAG, "onAdRevenuePaid:" + ad.getAdUnitId());
                AdEventTracker.getInstance().trackAdImpression("reward_onAdRevenuePaid",ad);
            }
        });
    }

    private void removeRetryCallbacks() {
        MainThread.getMainHandler().removeCallbacks(retryRunnable);
    }

    public static RewardedAd getInstance() {
        return instance;
    }

    /**
     * @param entry    entry passed back in the game callbacks
     * @param complete unused
     */
    public boolean requestAd(String entry, String... complete) {
        // Reported on every call, whether or not an ad is ready.
        AdEventTracker.getInstance().reportAdEvent("request", "video", unitId, null);
        return tryShow(entry);
    }

    /**
     * Only records entry and checks readiness; it never shows the ad. Example: before the ad has
     * loaded it restarts the load and returns false; once isReady() it returns true and show() may
     * call showAd.
     */
    public boolean tryShow(String entry) {
        gameEntry = entry;
        if (ad == null) {
            return false;
        }
        if (ad.isReady()) {
            return true;
        }
        ad.loadAd();
        return false;
    }

    public void show(String entry) {
        gameEntry = entry;
        // The ad is shown only if it is ready; otherwise a load is started and nothing is shown or
        // sent to the game.
        if (tryShow(entry)) {
            ad.showAd();
        }
    }

}
