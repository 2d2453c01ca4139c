/*
 * Routes ad and PayPal events to two sinks. track sends a named event, with or without properties,
 * to SensorsData, while reportAdEvent builds a JSON record of an AppLovin MAX ad and hands it to
 * the game through SDKCallbackManager. trackAdImpression and trackAdError flatten a MaxAd or
 * MaxError into a property map and then call track. trackPayPalEvent sends six fixed PayPal names
 * only once, for as long as a boolean flag per name stays in PrefsHelper; other names go straight
 * to track.
 */
package app.core.analytics;

import android.text.TextUtils;

import cn.net.solvono.sharetracesdk.SDKApplication;
import cn.net.solvono.sharetracesdk.bridge.SDKCallbackManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.core.log.SdkLogger;
import app.core.log.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 广告事件统计
 */
public class AdEventTracker {


    private static AdEventTracker INSTANCE;

    /**
     * Creates the instance on the first call, rechecking inside the class lock so that concurrent
     * first callers share one object.
     */
    public static AdEventTracker getInstance() {
        if (INSTANCE == null) {
            synchronized (AdEventTracker.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AdEventTracker();
                }
            }
        }
        return INSTANCE;
    }

    private AdEventTracker() {
    }

    /**
     * These six names serve as the case labels in trackPayPalEvent; as final fields with constant
     * initializers they count as constants, which a switch label requires.
     */
    private final String clientOpenEvent = "Paypal_client_open";
    private final String homepageEvent = "Paypal_homepage";
    private final String impressionEvent = "PayPal_impression";
    private final String clickEvent = "PayPal_click";
    private final String rewardShowEvent = "PayPal_reward_show";
    private final String rewardSuccessEvent = "PayPal_reward_success";


    /***
     * PayPal 相关事件统计
     * @param event 事件
     */
    public void trackPayPalEvent(String event) {
        //只需要统计一次
        switch (event) {
            // A null event throws NullPointerException here, because a switch on a String calls
            // hashCode on it.
            case clientOpenEvent:
            case homepageEvent:
            case impressionEvent:
            case clickEvent:
            case rewardShowEvent:
            case rewardSuccessEvent: {
                // The event name itself is the key, and a missing key reads false, so the first
                // call sends the event and later calls find the flag set.
                boolean reported=PrefsHelper.getBoolean(SDKApplication.application, event);
                if (!reported) {
                    track(event, null);
                    // Marked only after track returns; two threads racing here can both send the
                    // event.
                    PrefsHelper.putBoolean(SDKApplication.application, event, true);
                }
                break;
            }
            default:{
                // Names outside the six constants are sent on every call, and no flag is kept for
                // them.
                track(event,null);
                break;
            }
        }
    }




    /**
     * 事件统计(广告统计)
     *
     * @param eventName 统计事件
     * @param adType    广告类型
     */
    public void reportAdEvent(String eventName, String adType, String unitId, MaxAd ad) {
        if (TextUtils.isEmpty(eventName)) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("ad_event", eventName);
            obj.put("ad_type", adType);
            obj.put("media", "max");
            obj.put("media_unit_id", unitId);
            // Ad details are added at every stage except "request". For example, ("request",
            // "banner", unitId, ad) yields only ad_event, ad_type, media and media_unit_id.
            if (!"request".equals(eventName) && ad != null) {
                obj.put("ad_platform", ad.getNetworkName());
                obj.put("ad_unit_id", ad.getNetworkPlacement());
                // put with a double throws JSONException for NaN or infinite revenue; the catch
                // then takes over, so nothing is sent.
                obj.put("ad_revenue", ad.getRevenue());
            }

            String json = obj.toString();
            SdkLogger.getInstance().logDebug("ShareTraceEventManager", "report::" + json);
            // Records built here reach the game only; reportAdEvent sends nothing to SensorsData.
            SDKCallbackManager.getInstance().callbackToGame("eventCallback", json);
        } catch (Exception e) {
            // A failure is only logged, and only if SdkLogger is enabled.
            SdkLogger.getInstance().logDebug("ShareTraceEventManager", e.getMessage());
        }
    }


    /**
     * 事件统计（自动添加广告数据...）
     *
     * @param eventName 事件名
     */
    public void trackAdImpression(String eventName, MaxAd ad) {
        if (ad == null) return;
        Map<String, Object> properties = new HashMap<>();
        // The properties always hold eight entries, so track takes its JSON branch.
        properties.put("label", ad.getFormat().getLabel());
        properties.put("displayName", ad.getFormat().getDisplayName());
        properties.put("adUnitId", ad.getAdUnitId());
        properties.put("networkName", ad.getNetworkName());
        properties.put("networkPlacement", ad.getNetworkPlacement());
        properties.put("placement", ad.getPlacement());
        properties.put("creativeId", ad.getCreativeId());
        properties.put("revenue", ad.getRevenue());
        track(eventName, properties);
    }

    public void trackAdError(String eventName, MaxError error) {
        if (error == null) return;
        Map<String, Object> properties = new HashMap<>();
        properties.put("errorCode", error.getCode());
        properties.put("message", error.getMessage());
        properties.put("failureInfo", error.getAdLoadFailureInfo());
        track(eventName, properties);
    }

    public void track(String eventName, Map<String, Object> properties) {
        if (TextUtils.isEmpty(eventName)) return;
        // A null or empty map sends the bare event name, which lets trackPayPalEvent pass null.
        if (properties == null || properties.isEmpty()) {
            SensorsDataAPI.sharedInstance().track(eventName);
            return;
        }
        JSONObject jsonObject = new JSONObject(properties);
        SensorsDataAPI.sharedInstance().track(eventName, jsonObject);
    }

}
