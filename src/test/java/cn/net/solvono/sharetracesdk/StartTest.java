package cn.net.solvono.sharetracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.core.ads.InterstitialAdManager;
import app.core.ads.RewardedAd;
import app.core.log.SdkLogger;
import app.core.log.PrefsHelper;

import cn.net.solvono.sharetracesdk.model.ConfigurationModel;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.appsflyer.AppsFlyerLib;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Jobs 1, 2, 3, 14 and 16: app start, Activity start, game init, attribution, links, test button. */
public class StartTest extends SdkTestBase {

    @Test
    public void gameInitReachesTheGame() throws Exception {
        // Products go in before init, since productList must list coins_500; the store is emptied
        // after each test.
        addProducts();
        startActivity();
        GameBridge.init();
        // Both waits let init's background work reach the game before the checks below.
        awaitCallback("subList ");
        awaitCallback("onStuffTurnChanged ");
        assertEquals(List.of("0.0.1"), received("onPluginInitSuccess"));
        // The login account is the Sensors distinct id.
        assertEquals(List.of("{\"account\":\"" + SensorsDataAPI.sharedInstance().getDistinctId() + "\"}"), received("loginSuccess"));
        assertTrue(ShadowLog.getLogsForTag("GameAnalyticsStandIn").get(0).msg.equals("initialize ga-game-key"));
        assertTrue(received("productList").get(0).contains("coins_500"));
        awaitCallback("okSpinInfo ");
        assertTrue(received("okSpinInfo").get(0).contains("open"));
        assertEquals("close", prefs("appsflyer_config"));
        assertTrue(received("onStuffTurnChanged").stream().allMatch("false"::equals));
    }

    @Test
    @Config(application = DeviceWithGaid.class)
    public void appStartTracksTheInstallAndItsAttribution() throws Exception {
        // Read right after app start, the adid must match the one later sent in sdkIDs.
        String adid = Adjust.getAdid();
        // The advertising id comes from DeviceWithGaid, which sets it before the app starts.
        await(() -> received("sdkIDs").contains("{\"idfa\":\"gaid-1\",\"adid\":\"" + adid + "\"}"));
        SAConfigOptions options = SensorsDataAPI.sharedInstance().options;
        assertEquals(ConfigurationModel.getConfig().getProject().getDataUrl(), options.serverUrl);
        assertEquals(50, options.flushBulkSize);
        assertEquals(15000, options.flushInterval);
        assertTrue(SensorsDataAPI.sharedInstance().events.stream()
                .anyMatch(event -> event.startsWith("AppInstall ") && event.contains("\"$gaid\":\"gaid-1\"")));
        assertTrue(PrefsHelper.getLong(SDKApplication.application, "timeMillis") > 0);
        assertEquals("close", prefs("adjust_config"));
        assertEquals("organic", prefs("media_source"));
        // That attribution's cost is NaN, which the game gets as ad_cost "0.0".
        assertTrue(received("eventCallback").contains("{\"channel\":\"Organic\",\"ad_cost\":\"0.0\"}"));
    }

    @Test
    public void activityStartLoadsAdsAndLaterResumesRefreshSubscriptions() throws Exception {
        // The edited config turns AppLovin's debug on, which the showMediationDebugger log below
        // checks.
        ActivityController<EditedConfigActivity> controller = withConfig(config -> config.getJSONObject("applovin").put("debug", true));
        // Loads the config through the uncreated Activity, whose getAssets serves the edited APK,
        // before setup creates it.
        ConfigurationModel.load(controller.get());
        controller.setup();
        // Gives the ad loads time, so the rewarded ad can show and the interstitial is ready.
        settle();
        assertTrue(RewardedAd.getInstance().tryShow("entry"));
        assertTrue(InterstitialAdManager.getInstance().isAdReady("entry"));
        assertTrue(ShadowLog.getLogsForTag("AppLovinStandIn").stream().anyMatch(log -> log.msg.equals("filled banner-unit revenue 0.002")));
        assertTrue(ShadowLog.getLogsForTag("AppLovinStandIn").stream().anyMatch(log -> log.msg.equals("showMediationDebugger")));
        GameBridge.init();
        awaitCallback("subsAvailable ");
        // Pausing and resuming must query subscriptions again, so the game gets a second
        // subsAvailable.
        controller.pause().resume();
        await(() -> received("subsAvailable").size() == 2);
    }

    @Test
    public void serverAndAttributionConfigsCombineIntoStuffTurn() throws Exception {
        startActivity();
        CoreSDK.getInstance().initServeConfig("default", "default");
        CoreSDK.getInstance().initServeConfig("open", "default");
        CoreSDK.getInstance().initServeConfig("open", "default");
        CoreSDK.getInstance().initServeConfig("close", "default");
        CoreSDK.getInstance().initServeConfig("close", "open");
        CoreSDK.getInstance().initServeConfig("open", "close");
        // Lets any work posted by the calls finish before the check.
        settle();
        // Six calls but four expected callbacks, so two of the calls send nothing to the game.
        assertEquals(List.of("true", "false", "true", "false"), received("onStuffTurnChanged"));
    }

    @Test
    public void adjustAttributionStoresTheChannel() throws Exception {
        startActivity();
        // The attribution is organic by default, so adjust_config starts as close.
        assertEquals("close", prefs("adjust_config"));
        AdjustAttribution paid = new AdjustAttribution();
        paid.network = "Facebook Installs";
        paid.campaign = "spring";
        paid.costAmount = 0.5;
        paid.costCurrency = "USD";
        Adjust.deliverAttribution(paid);
        assertEquals("open", prefs("adjust_config"));
        assertEquals("Facebook Installs", prefs("media_source"));
        // Campaign and cost now appear in the event; the organic one had only channel and ad_cost.
        assertTrue(received("eventCallback").contains(
                "{\"channel\":\"Facebook Installs\",\"campaign_name\":\"spring\",\"ad_cost\":\"0.5\",\"ad_cost_currency\":\"USD\"}"));
        // A null attribution; over the whole test, the game gets a single turn callback, false.
        Adjust.deliverAttribution(null);
        assertEquals(List.of("false"), received("onStuffTurnChanged"));
    }

    @Test
    public void appsFlyerStoresTheFirstConversionAndLaterLaunchesResendIt() throws Exception {
        AppsFlyerLib.afStatus = "Non-organic";
        AppsFlyerLib.mediaSource = "googleadwords_int";
        try {
            startActivity();
            GameBridge.init();
            awaitCallback("onStuffTurnChanged ");
            assertEquals("open", prefs("appsflyer_config"));
            assertEquals("googleadwords_int", prefs("media_source"));
            // Later launches report organic; the prefs of the first launch outlive newProcess.
            AppsFlyerLib.afStatus = "Organic";
            // One later launch gets the organic conversion, the next a failed one; both keep open
            // and send true.
            for (String failure : new String[]{null, "timeout"}) {
                AppsFlyerLib.conversionFailure = failure;
                // Called directly to restart the app within the test; the @After call runs it
                // again at the end.
                newProcess();
                startActivity();
                GameBridge.init();
                settle();
                assertEquals("open", prefs("appsflyer_config"));
                assertEquals(List.of("true"), received("onStuffTurnChanged"));
            }
        } finally {
            AppsFlyerLib.afStatus = "Organic";
            AppsFlyerLib.mediaSource = null;
            AppsFlyerLib.conversionFailure = null;
        }
    }

    @Test
    public void gameInitWithoutProjectFails() throws Exception {
        withConfig(config -> config.remove("project")).setup();
        GameBridge.init();
        // Checked without waiting, so the failure callback comes during init itself.
        assertEquals(1, received("onPluginInitFailed").size());
        assertTrue(received("onPluginInitSuccess").isEmpty());
    }

    @Test
    public void gameConfigSwitchesLoggingAndOkStateReachesTheGame() throws Exception {
        // The test server's game config turns logging on.
        GameServer.log = "open";
        try {
            startActivity();
            GameBridge.init();
            await(() -> PrefsHelper.getBoolean(SDKApplication.application, "log_enable"));
            assertTrue(SdkLogger.getInstance().isEnabled());
            awaitCallback("okSpinInfo ");
            // The state field holds the server's JSON as an escaped string, with code 200 and
            // state open.
            assertEquals("{\"state\":\"{\\\"code\\\":200,\\\"state\\\":\\\"open\\\"}\"}", received("okSpinInfo").get(0));
            GameServer.log = "close";
            // A second init, with logging closed on the server, turns the logger and its pref off.
            GameBridge.init();
            await(() -> !SdkLogger.getInstance().isEnabled());
            assertFalse(PrefsHelper.getBoolean(SDKApplication.application, "log_enable"));
        } finally {
            GameServer.log = "close";
            // newProcess does not reset the logger's state, so it is turned off here.
            SdkLogger.getInstance().setEnabled(false);
        }
    }

    @Test
    public void sdkIdsCarryTheAdidWithoutAGaid() throws Exception {
        startActivity();
        // Without DeviceWithGaid there is no advertising id, and the SDK records a gaid_error
        // event.
        await(() -> SensorsDataAPI.sharedInstance().events.stream().anyMatch(event -> event.startsWith("gaid_error ")));
        // Clears the app-start callbacks so only init's sdkIDs is counted.
        callbacks.clear();
        GameBridge.init();
        // Checked at once, so init itself sends sdkIDs, with only the adid.
        assertEquals(List.of("{\"adid\":\"" + Adjust.getAdid() + "\"}"), received("sdkIDs"));
    }

    @Test
    public void jumpOpensTheBrowserAndToStoreThePlayStorePage() throws Exception {
        SDKActivity activity = startActivity();
        // An empty link starts no Activity.
        GameBridge.Jump("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        GameBridge.Jump("https://example.org/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        GameBridge.toStore();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store link goes to the Play Store app with the app's own package id.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=cn.net.solvono.sharetracesdk", store.getDataString());
    }

    @Test
    public void testButtonSwitchesRedeemingOnAndHides() throws Exception {
        // Setting project.test to true makes the SDK add a test button, taken below as the content
        // view's last child.
        SDKActivity activity = withConfig(config -> config.getJSONObject("project").put("test", true)).setup().get();
        GameBridge.init();
        settle();
        // Drops init's callbacks so only the click's remain.
        callbacks.clear();
        ViewGroup content = activity.findViewById(android.R.id.content);
        Button button = (Button) content.getChildAt(content.getChildCount() - 1);
        button.performClick();
        // One click switches the turn on for the game and hides the button.
        assertEquals(List.of("true"), received("onStuffTurnChanged"));
        assertEquals(View.GONE, button.getVisibility());
    }
}
