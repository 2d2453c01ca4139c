/*
 * Exposes static entry points that pass game-side calls on to the logging, ad, payment, store and
 * analytics singletons, usually after writing a verbose log line. Most methods just forward their
 * argument. Payment and subscription calls hand their raw JSON string to ShareTracePayManager.
 * Ad-availability methods return whatever the ad managers report. The only shared state is
 * gameInit: init() sets it, and SDKApplication's Adjust attribution listener reads it to decide
 * whether to push server config straight away.
 */
package cn.net.solvono.sharetracesdk;

import android.text.TextUtils;

import app.core.ads.BannerAd;
import app.core.ads.InterstitialAdManager;
import app.core.ads.RewardedAd;
import app.core.analytics.AdEventTracker;
import app.core.analytics.GameAnalyticsTracker;
import app.core.log.SdkLogger;

import cn.net.solvono.sharetracesdk.order.ShareTracePayManager;

import com.google.gson.Gson;

import java.util.HashMap;

public class GameBridge {
    private static final String TAG = "ShareTraceGameBridge";
    /**
     * Starts false and only init() sets it to true; nothing here resets it. SDKApplication reads
     * it on attribution to decide whether CoreSDK gets initServeConfig immediately.
     */
    public static boolean gameInit;

    public static void Jump(String url) {
        SdkLogger.getInstance().logVerbose(TAG, "Jump::" + url);
        CoreSDK.getInstance().jumpWeb(url);
    }

    public static void dismissBannerAd() {
        SdkLogger.getInstance().logVerbose(TAG, "dismissBannerAd");
        BannerAd.getInstance().hideBanner();
    }

    public static void doPay(String json) {
        SdkLogger.getInstance().logVerbose(TAG, "doPay::" + json);
        // The purchase flow starts from a product lookup on the given JSON.
        ShareTracePayManager.getInstance().doPay(json);
    }

    public static void doSub(String json) {
        SdkLogger.getInstance().logVerbose(TAG, "doSub::" + json);
        ShareTracePayManager.getInstance().doSub(json);
    }

    public static void gameLog(String msg) {
        SdkLogger.getInstance().logVerbose(TAG, msg);
    }

    public static boolean getSubsAvailable() {
        return ShareTracePayManager.getInstance().subsAvailable();
    }

    public static boolean getSubsAvailable(String productID) {
        return ShareTracePayManager.getInstance().subsAvailable(productID);
    }

    /**
     * Returns the result of InterstitialAdManager.tryShow with an empty second argument, so
     * whether an ad is ready is whatever that call reports.
     */
    public static boolean hasInterstitialAd(String gameEntry) {
        SdkLogger.getInstance().logVerbose(TAG, "hasInterstitialAd::" + gameEntry);
        return InterstitialAdManager.getInstance().tryShow(gameEntry, "");
    }

    /**
     * Every call records the two fixed PayPal events before anything else, even when no ad turns
     * out to be ready.
     */
    public static boolean hasRewardedVideoAd(String gameEntry) {
        AdEventTracker.getInstance().trackPayPalEvent("PayPal_impression");
        AdEventTracker.getInstance().trackPayPalEvent("PayPal_click");
        HashMap<String, Object> mHashMap = new HashMap<>();
        // click_reward is sent only for a non-empty gameEntry, so it always carries that key; null
        // or "" skips the event but still requests the ad.
        if (!TextUtils.isEmpty(gameEntry)) {
            mHashMap.put("gameEntry", gameEntry);
            AdEventTracker.getInstance().track("click_reward", mHashMap);
        }
        SdkLogger.getInstance().logVerbose(TAG, "hasRewardedVideoAd::" + gameEntry);
        return RewardedAd.getInstance().requestAd(gameEntry, "");
    }

    public static void init() {
        // The flag is set before gameInitSuccess, so any attribution callback from that point on
        // takes the initServeConfig path.
        gameInit = true;
        CoreSDK.getInstance().gameInitSuccess();
    }

    public static void logEvent(String name) {
        SdkLogger.getInstance().logVerbose(TAG, "logEvent::" + name);
        AdEventTracker.getInstance().trackPayPalEvent(name);
        GameAnalyticsTracker.getInstance().trackEvent(name);
    }

    public static void logEventNormal(String name, String mapJsonString) {
        SdkLogger.getInstance().logVerbose(TAG, "logEventNormal::" + name + "::" + mapJsonString);
        // engine_info events are logged above but never reach either tracker.
        if ("engine_info".equals(name)) {
            return;
        }
        try {
            Gson mGson = new Gson();
            // Gson turns JSON numbers in an Object-valued map into Double, so {"level":3} arrives
            // as 3.0. A null or empty string yields a null map, which is passed on as is.
            // Malformed JSON throws and is caught below, so neither tracker gets the event.
            HashMap<String, Object> mHashMap = mGson.fromJson(mapJsonString, HashMap.class);
            AdEventTracker.getInstance().track(name, mHashMap);
            GameAnalyticsTracker.getInstance().trackEvent(name, mHashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEventStatus(String name, String value) {
        SdkLogger.getInstance().logVerbose(TAG, "logEventStatus::" + name + "::" + value);
        // The event name is also used as the only map key, so logEventStatus("level","5") sends
        // event "level" with {"level":"5"}. The analytics tracker instead gets the name and value
        // as two separate arguments.
        HashMap<String, Object> mHashMap = new HashMap<>();
        mHashMap.put(name, value);
        AdEventTracker.getInstance().track(name, mHashMap);
        GameAnalyticsTracker.getInstance().trackEvent(name, value);
    }

    public static void purchaseComplete(String info) {
        SdkLogger.getInstance().logVerbose(TAG, "purchaseComplete::" + info);
        ShareTracePayManager.getInstance().completePurchase(info);
    }

    public static void queryIncomplete() {
        SdkLogger.getInstance().logVerbose(TAG, "queryIncomplete");
        ShareTracePayManager.getInstance().doCheck();
    }

    public static void reportError(String msg) {
        SdkLogger.getInstance().logVerbose(TAG, "reportError::" + msg);
    }

    public static void setLogDebug(boolean debug) {
        SdkLogger.getInstance().logVerbose(TAG, "setLogDebug");
    }

    public static void showADDebug() {
        CoreSDK.getInstance().showADDebug();
    }

    public static void showBannerAd() {
        SdkLogger.getInstance().logVerbose(TAG, "showBannerAd");
        BannerAd.getInstance().show();
    }

    public static void showInterstitialAd(final String gameEntry) {
        SdkLogger.getInstance().logVerbose(TAG, "showInterstitialAd::" + gameEntry);
        InterstitialAdManager.getInstance().showInterstitial(gameEntry);
    }

    public static void showRewardedVideoAd(String gameEntry) {
        SdkLogger.getInstance().logVerbose(TAG, "showRewardedVideoAd::" + gameEntry);
        // tryShow gates the display, and the PayPal_reward_show event is recorded only when an ad
        // is actually going to be shown.
        if (RewardedAd.getInstance().tryShow(gameEntry)) {
            AdEventTracker.getInstance().trackPayPalEvent("PayPal_reward_show");
            RewardedAd.getInstance().show(gameEntry);
        }
    }

    public static void toStore() {
        SdkLogger.getInstance().logVerbose(TAG, "toStore");
        CoreSDK.getInstance().toStore();
    }

}
