/*
 * Initialises the app-wide SDKs when the process starts and reports install attribution and device
 * identifiers back to the game. onCreate publishes the Application in a static field, applies the
 * stored log switch and loads ConfigurationModel. From that config it starts Sensors Data,
 * launches a background GAID lookup and, when an Adjust token is present, starts Adjust with an
 * attribution listener. That listener and the GAID thread each store their result in PrefsHelper
 * and each send an sdkIDs callback from whatever IDs exist at that moment. The Adjust listener
 * also saves an open or close config depending on whether the install was organic.
 */
package cn.net.solvono.sharetracesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import app.core.analytics.AdEventTracker;
import app.core.log.PrefsHelper;
import app.core.log.SdkLogger;

import cn.net.solvono.sharetracesdk.bridge.SDKCallbackManager;
import cn.net.solvono.sharetracesdk.model.ConfigurationModel;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKApplication extends Application {
    private static final String TAG = "ShareTraceApplication";
    /**
     * Assigned in onCreate. TaichiTool copies it when its singleton is created, so any reader
     * before onCreate sees null.
     */
    public static Application application;
    public static String ENGINE;
    public static String thresholds;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcn/net/solvono/sharetracesdk/SDKApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        boolean firebaseInit;
        // Probing for the class lets the Firebase call run only when Firebase is on the classpath.
        try {
            Class.forName("com.google.firebase.FirebaseApp");
            firebaseInit = true;
        } catch (ClassNotFoundException e) {
            firebaseInit = false;
        }
        if (firebaseInit) {
            FirebaseApp.initializeApp(this);
        }
        MultiDex.install(this);
        application = this;
        boolean enable = PrefsHelper.getBoolean(this, "log_enable", false);
        SdkLogger.getInstance().setEnabled(enable);
        // ConfigurationModel.load may throw IOException. If it does, Sensors Data, the GAID lookup
        // and Adjust are all skipped for this process.
        try {
            final ConfigurationModel mConfigurationModel = ConfigurationModel.load(this);
            // Sensors Data is started before getGAID, because the GAID thread registers super
            // properties and tracks installation on that instance.
            initSensorsDataAPI(mConfigurationModel);
            getGAID();
            if (mConfigurationModel.getProject() != null) {
                String adjustToken = mConfigurationModel.getProject().getId2();
                // Adjust and its lifecycle forwarding are set up only for a non-empty token, so an
                // empty id2 leaves Adjust entirely off.
                if (!TextUtils.isEmpty(adjustToken)) {
                    initAdjust(adjustToken);
                    registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initAdjust(String token) {
        SdkLogger.getInstance().logError(TAG, "initAdjust::" + token);
        AdjustConfig config = new AdjustConfig(this, token, AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setNeedsCost(true);
        config.setLogLevel(LogLevel.WARN);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                // A null attribution only tells the game "false" through onStuffTurnChanged;
                // nothing is stored or tracked.
                if (attribution == null) {
                    SDKCallbackManager.getInstance().callbackToGame("onStuffTurnChanged", "false");
                    return;
                }
                String costAmount = "" + attribution.costAmount;
                // String concatenation renders a NaN double as "NaN". Resetting it to 0.0 keeps
                // the Gson serialisation below from failing, since Gson rejects NaN by default,
                // and makes ad_cost read "0.0".
                if ("NaN".equals(costAmount)) {
                    attribution.costAmount = 0.0;
                }
                SdkLogger.getInstance().logDebug(TAG, attribution.toString());
                SdkLogger.getInstance().logDebug(TAG, new Gson().toJson(attribution));
                String network = attribution.network;
                // Without a network name nothing is stored, tracked or sent to the game.
                if (network == null) {
                    return;
                }

                try {
                    JSONObject params = new JSONObject();
                    String config;
                    // The check is case-insensitive and matches substrings. "Organic" stores
                    // "organic" as media_source and the config "close". "Facebook Installs" is
                    // stored as is, with the config "open".
                    if (network.toLowerCase().contains("organic")) {
                        SdkLogger.getInstance().logError(TAG, "自然安装::" + network.toLowerCase());
                        params.put("$media_source", "organic");
                        PrefsHelper.putString(SDKApplication.this, "media_source", network.toLowerCase());
                        config = "close";
                    } else {
                        SdkLogger.getInstance().logError(TAG, "渠道安装::" + network);
                        params.put("$media_source", network);
                        PrefsHelper.putString(SDKApplication.this, "media_source", network);
                        config = "open";
                    }
                    PrefsHelper.putString(SDKApplication.this, "adjust_config", config);
                    // The Adjust ID is saved so the GAID thread can include it in its own sdkIDs
                    // message if that thread runs later.
                    PrefsHelper.putString(SDKApplication.this, "adjust_adid", Adjust.getAdid());
                    SensorsDataAPI.sharedInstance().registerSuperProperties(params);
                    Gson gson = new Gson();
                    String attributionJson = gson.toJson(attribution);
                    SdkLogger.getInstance().logDebug(TAG, attributionJson);
                    // The attribution is round-tripped through JSON to get a flat map for the
                    // tracker; numeric fields come back as Double.
                    HashMap<String, Object> map = gson.fromJson(attributionJson, HashMap.class);
                    AdEventTracker.getInstance().track("adjust", map);
                    // Server config is pushed only once the game has called GameBridge.init.
                    // Earlier attributions leave the outcome only in the stored adjust_config
                    // preference. server_config falls back to "default" when it was never saved.
                    if (GameBridge.gameInit) {
                        String serverConfig = PrefsHelper.getString(SDKApplication.this, "server_config", "default");
                        CoreSDK.getInstance().initServeConfig(config, serverConfig);

                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("channel", attribution.network);
                    jsonObject.put("campaign_name", attribution.campaign);
                    jsonObject.put("adgroup_name", attribution.adgroup);
                    jsonObject.put("creative_name", attribution.creative);
                    jsonObject.put("ad_cost", "" + attribution.costAmount);
                    jsonObject.put("ad_cost_currency", attribution.costCurrency);
                    SDKCallbackManager.getInstance().callbackToGame("eventCallback", jsonObject.toString());
                    // gaid is empty here if the GAID thread has not finished yet. In that case
                    // this message lacks idfa, and the GAID thread's later message supplies it.
                    String gaid = PrefsHelper.getString(SDKApplication.this, "gaid");
                    String androidId = Settings.Secure.getString(SDKApplication.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String adid = Adjust.getAdid();

                    JSONObject SDKIDsObject = new JSONObject();
                    if (!TextUtils.isEmpty(gaid)) {
                        SDKIDsObject.put("idfa", gaid);

                    }
                    if (!TextUtils.isEmpty(androidId)) {
                        SDKIDsObject.put("idfv", androidId);
                    }
                    if (!TextUtils.isEmpty(adid)) {
                        SDKIDsObject.put("adid", adid);
                    }

                    // The callback is skipped when none of the three IDs is available, so the game
                    // never receives an empty object.
                    if (SDKIDsObject.length() != 0) {
                        SDKCallbackManager.getInstance().callbackToGame("sdkIDs", SDKIDsObject.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        Adjust.onCreate(config);
    }

    public static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // empty implementation
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // empty implementation
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // empty implementation
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // empty implementation
        }
    }

    private void getGAID() {
        // The advertising ID lookup runs on a new thread because Play Services refuses that call
        // on the main thread. All its results are delivered from that thread.
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info mInfo = AdvertisingIdClient.getAdvertisingIdInfo(SDKApplication.this.getApplicationContext());
                String gaid = mInfo.getId();
                SdkLogger.getInstance().logError(TAG, "GAID::" + gaid);
                JSONObject params = new JSONObject();
                params.put("$gaid", gaid);
                SensorsDataAPI.sharedInstance().registerSuperProperties(params);
                SensorsDataAPI.sharedInstance().trackInstallation("AppInstall", params);
                // Inside the lambda, this is still the SDKApplication instance, so the prefs and
                // the content resolver come from the application.
                PrefsHelper.putString(this, "gaid", gaid);

                // adjust_adid is empty unless an Adjust attribution callback has already stored
                // it. That is why both paths send sdkIDs: whichever runs second carries the fuller
                // set.
                String adid = PrefsHelper.getString(this, "adjust_adid");
                String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                JSONObject SDKIDsObject = new JSONObject();
                if (!TextUtils.isEmpty(adid)) {
                    SDKIDsObject.put("adid", adid);
                }
                if (!TextUtils.isEmpty(gaid)) {
                    SDKIDsObject.put("idfa", gaid);
                }
                if (!TextUtils.isEmpty(androidId)) {
                    SDKIDsObject.put("idfv", androidId);
                }
                if (SDKIDsObject.length() != 0) {
                    SDKCallbackManager.getInstance().callbackToGame("sdkIDs", SDKIDsObject.toString());
                }
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | JSONException e1) {
                // On any lookup failure, installation is still tracked, just without the $gaid
                // property, and the error text is recorded as gaid_error.
                SensorsDataAPI.sharedInstance().trackAppInstall();
                HashMap<String, Object> map = new HashMap<>();
                map.put("localizedMessage", e1.getLocalizedMessage());
                map.put("message", e1.getMessage());
                AdEventTracker.getInstance().track("gaid_error", map);
                e1.printStackTrace();
            }
        }).start();
        // This runs on the calling thread, not the worker thread. A stored value of 0 means "never
        // saved", so only the first launch's timestamp is written and later launches keep it.
        long launchTime = PrefsHelper.getLong(this, "timeMillis");
        if (launchTime == 0) {
            long timeMillis = System.currentTimeMillis();
            SdkLogger.getInstance().logError(TAG, "time_" + timeMillis);
            PrefsHelper.putLong(SDKApplication.this, "timeMillis", timeMillis);
        }
    }

    private void initSensorsDataAPI(final ConfigurationModel config) {
        // The URL stays "" when there is no config, no project or an empty dataUrl, and Sensors
        // Data is then started with that empty URL.
        String url = "";
        if (config != null) {
            if (config.getProject() != null && !TextUtils.isEmpty(config.getProject().getDataUrl())) {
                url = config.getProject().getDataUrl();
            }
        }
        SdkLogger.getInstance().logError(TAG + "--dataUrl", url);
        SAConfigOptions saConfigOptions = new SAConfigOptions(url);
        // auto-track event type flags
        saConfigOptions.setAutoTrackEventType(3);
        saConfigOptions.enableTrackAppCrash();
        saConfigOptions.enableLog(true);
        SensorsDataAPI.sharedInstance().enableLog(true);
        // Without a project the flush size, interval and gzip settings keep the Sensors Data
        // defaults.
        if (config != null && config.getProject() != null) {
            ConfigurationModel.ProjectBean projectBean = config.getProject();
            //每次发送的事件条数
            saConfigOptions.setFlushBulkSize(projectBean.getFlushBulkSize());
            //发送时间间隔
            saConfigOptions.setFlushInterval(projectBean.getFlushInterval() * 1000);
            saConfigOptions.enableGzip(projectBean.isGzipData());
        }
        SensorsDataAPI.startWithConfigOptions(this, saConfigOptions);
    }


}
