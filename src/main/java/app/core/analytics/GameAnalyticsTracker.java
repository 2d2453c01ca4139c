/*
 * Sends GameAnalytics design events once initialize has started the SDK with a key and secret from
 * the project configuration. initialize sets a flag that each trackEvent overload checks first, so
 * calls made before it, or after it returned early, are dropped silently. The overloads build a
 * colon-separated design event id from the event name and either a scene or the entries of a
 * parameter map.
 */
package app.core.analytics;

import android.app.Activity;
import android.text.TextUtils;

import cn.net.solvono.sharetracesdk.model.ConfigurationModel;

import com.gameanalytics.sdk.GameAnalytics;

import app.core.log.SdkLogger;

import java.util.Map;

/**
 * GameAnalytics 事件统计
 */
public class GameAnalyticsTracker {


    private static GameAnalyticsTracker INSTANCE;
    /**
     * Becomes true only when GameAnalytics.initialize returns without throwing, and nothing here
     * resets it.
     */
    private boolean initialized = false;

    private static final String TAG = "ShareTraceGAEvent";


    private GameAnalyticsTracker() {

    }

    public static GameAnalyticsTracker getInstance() {
        if (INSTANCE == null) {
            synchronized (GameAnalyticsTracker.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GameAnalyticsTracker();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化
     *
     * @param project  项目信息
     * @param activity 启动 Activity
     */
    public void initialize(ConfigurationModel.ProjectBean project, Activity activity) {
        String gaKey = project.getGaKey();
        String gaSecret = project.getGaSecret();
        // An empty key or secret leaves the tracker uninitialized, so every trackEvent call
        // becomes a no-op.
        if (TextUtils.isEmpty(gaKey)) return;
        if (TextUtils.isEmpty(gaSecret)) return;

        GameAnalytics.setEnabledVerboseLog(true);
        GameAnalytics.setEnabledInfoLog(true);
        GameAnalytics.configureAutoDetectAppVersion(true);
        GameAnalytics.initialize(activity, gaKey, gaSecret);
        initialized = true;
    }

    public void trackEvent(String event) {
        if (!initialized) return;
        GameAnalytics.addDesignEvent(event);
        SdkLogger.getInstance().logDebug(TAG, event);
    }

    /**
     * For example, ("level_start", "menu") sends "level_start:menu"; if either part is empty,
     * nothing is sent.
     */
    public void trackEvent(String event, String scene) {
        if (!initialized) return;
        if (TextUtils.isEmpty(event)) return;
        if (TextUtils.isEmpty(scene)) return;
        GameAnalytics.addDesignEvent(event + ":" + scene);
        SdkLogger.getInstance().logDebug(TAG, event + "::" + scene);
    }

    public void trackEvent(String event, Map<String, Object> params) {
        if (!initialized) return;
        if (TextUtils.isEmpty(event)) return;

        if (params == null || params.isEmpty()) {
            GameAnalytics.addDesignEvent(event);
            return;
        }

        // These removals change the caller's map. They run after the empty check, so a map left
        // empty still reaches addDesignEvent, with the bare event name as its id.
        if (event.startsWith("purchase")) {
            params.remove("purchase_type");
            if ("purchase_fail".equals(event)) {
                params.remove("purchase_scene");
            }
        }

        StringBuilder eventName = new StringBuilder(event);
        // Each entry appends ":key_value" in the map's iteration order. For example,
        // "purchase_success" with {purchase_type=iap, item=gem} becomes
        // "purchase_success:item_gem".
        for (Map.Entry<String, Object> param : params.entrySet()) {
            eventName.append(":");
            eventName.append(param.getKey());
            eventName.append("_");
            eventName.append(param.getValue());
        }

        String designEventId = eventName.toString();
        SdkLogger.getInstance().logDebug(TAG, designEventId);


        GameAnalytics.addDesignEvent(designEventId, params);


    }
}
