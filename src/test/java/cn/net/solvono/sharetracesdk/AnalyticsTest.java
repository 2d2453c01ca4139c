/*
 * Tests what reaches the analytics fakes: daily revenue tiers and running revenue totals that
 * TaichiTool logs to FirebaseAnalytics, game events sent on to SensorsDataAPI and GameAnalytics,
 * and the game's log lines. TaichiTool keeps its day window and sums in prefs reached through its
 * private context, so revenue tests clear those first. SDKApplication.thresholds and
 * AdFill.revenue are static, and noThresholds() puts them back after each test.
 */
package cn.net.solvono.sharetracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.log.SdkLogger;
import app.core.log.OneDayWindow;
import app.core.log.PrefsHelper;

import com.applovin.mediation.ads.AdFill;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 7, 13 and 17: ad revenue to Firebase, game analytics and the game's logs. */
public class AnalyticsTest extends SdkTestBase {

    @After
    public void noThresholds() {
        // Null thresholds turn tier events off, as the end of
        // revenueTiersLogOnceADayAndStartAgainOnANewDay checks.
        SDKApplication.thresholds = null;
        AdFill.revenue = 0.002;
    }

    /** The prefs TaichiTool keeps its revenue in, emptied. */
    private static Context emptyTaichiPrefs() throws Exception {
        // Reflection on the private field named context; renaming that field breaks these tests
        // with NoSuchFieldException.
        Field field = TaichiTool.class.getDeclaredField("context");
        field.setAccessible(true);
        Context context = (Context) field.get(TaichiTool.getInstance());
        PrefsHelper.clear(context);
        return context;
    }

    private static long tracked(String event) {
        return SensorsDataAPI.sharedInstance().events.stream().filter(tracked -> tracked.startsWith(event + " ")).count();
    }

    @Test
    public void adRevenueReachesFirebase() throws Exception {
        // One impression of 0.25 reaches top50 (0.125) and top40 (0.25) but not top30 (0.5), so
        // two tier events follow the impression event, each valued at its threshold, then the
        // total, since 0.25 is past one cent.
        SDKApplication.thresholds = "{\"top50\":0.125,\"top40\":0.25,\"top30\":0.5}";
        AdFill.revenue = 0.25;
        startActivity();
        // Cleared after startup, so the day's sums start from this impression.
        emptyTaichiPrefs();
        GameBridge.showInterstitialAd("level");
        settle();
        assertEquals(List.of("Ad_Impression_Revenue 0.25", "AdLTV_OneDay_Top50Percent 0.125", "AdLTV_OneDay_Top40Percent 0.25",
                "Total_Ads_Revenue_001 0.25"), FirebaseAnalytics.events);
    }

    @Test
    public void revenueTiersLogOnceADayAndStartAgainOnANewDay() throws Exception {
        Context context = emptyTaichiPrefs();
        SDKApplication.thresholds = "{\"top50\":0.25,\"top40\":0.5,\"top30\":0.75,\"top20\":1,\"top10\":2}";
        // Tiers compare the day's running sum: 0.5 passes top50 and top40, 0.625 passes nothing
        // new, 0.75 reaches top30; each tier is logged once, valued at its threshold.
        TaichiTool.getInstance().reportThreshold(0.5);
        TaichiTool.getInstance().reportThreshold(0.125);
        TaichiTool.getInstance().reportThreshold(0.125);
        assertEquals(List.of("AdLTV_OneDay_Top50Percent 0.25", "AdLTV_OneDay_Top40Percent 0.5", "AdLTV_OneDay_Top30Percent 0.75"),
                FirebaseAnalytics.events);
        FirebaseAnalytics.events.clear();
        // Moves the stored window to yesterday (today's start minus 86400000 ms up to today's
        // start minus 1), so the next report opens a new day with a fresh sum and 0.25 logs top50
        // again.
        PrefsHelper.putLong(context, "onedaystart", OneDayWindow.getStartTime() - 86400000L);
        PrefsHelper.putLong(context, "onedayend", OneDayWindow.getStartTime() - 1);
        TaichiTool.getInstance().reportThreshold(0.25);
        assertEquals(List.of("AdLTV_OneDay_Top50Percent 0.25"), FirebaseAnalytics.events);
        SDKApplication.thresholds = null;
        TaichiTool.getInstance().reportThreshold(5);
        assertEquals(1, FirebaseAnalytics.events.size());
    }

    @Test
    public void totalRevenueIsSentFromOneCentAndThenStartsAgain() throws Exception {
        emptyTaichiPrefs();
        // 0.0078125 is 1/128, exact in binary: one call sums below 0.01, the second reaches
        // 0.015625 and is sent, then the sum restarts, so the third sends nothing.
        TaichiTool.getInstance().reportTotal(0.0078125);
        assertTrue(FirebaseAnalytics.events.isEmpty());
        TaichiTool.getInstance().reportTotal(0.0078125);
        TaichiTool.getInstance().reportTotal(0.0078125);
        assertEquals(List.of("Total_Ads_Revenue_001 0.015625"), FirebaseAnalytics.events);
    }

    @Test
    public void gameEventsReachSensorsDataAndGameAnalytics() throws Exception {
        startActivity();
        // init lets events reach GameAnalytics; see nothingReachesGameAnalyticsBeforeInit.
        GameBridge.init();
        GameBridge.logEvent("level_start");
        GameBridge.logEventNormal("level_end", "{\"level\":3}");
        GameBridge.logEventStatus("coins", "500");
        assertEquals(1, tracked("level_start"));
        assertTrue(SensorsDataAPI.sharedInstance().events.stream().anyMatch(event -> event.startsWith("level_end ") && event.contains("\"level\":3")));
        assertTrue(SensorsDataAPI.sharedInstance().events.stream().anyMatch(event -> event.startsWith("coins ") && event.contains("\"coins\":\"500\"")));
        // Expected design ids: the bare name; name:key_value with numbers as doubles (3 becomes
        // 3.0) plus the field map; name:value for a status.
        assertEquals(List.of("design level_start", "design level_end:level_3.0 {level=3.0}", "design coins:500"), GameAnalytics.events);
    }

    @Test
    public void payPalEventsGoOutOncePerInstallOthersEveryTime() throws Exception {
        startActivity();
        // Run twice: the client-open event and its related impression and click events go out once
        // per install, while level_start and click_reward go out every time.
        for (int i = 0; i < 2; i++) {
            GameBridge.logEvent("Paypal_client_open");
            GameBridge.logEvent("level_start");
            GameBridge.hasRewardedVideoAd("shop");
        }
        assertEquals(1, tracked("Paypal_client_open"));
        assertEquals(1, tracked("PayPal_impression"));
        assertEquals(1, tracked("PayPal_click"));
        assertEquals(2, tracked("level_start"));
        assertEquals(2, tracked("click_reward"));
    }

    @Test
    public void logEventNormalDropsEngineInfoAndSurvivesBadJson() throws Exception {
        startActivity();
        GameBridge.init();
        // engine_info is dropped and the bad JSON is swallowed; neither is tracked nor reaches
        // GameAnalytics.
        GameBridge.logEventNormal("engine_info", "{\"engine\":\"unity\"}");
        GameBridge.logEventNormal("level_end", "not json");
        assertEquals(0, tracked("engine_info") + tracked("level_end"));
        assertTrue(GameAnalytics.events.isEmpty());
    }

    @Test
    public void purchaseDesignIdsLosePurchaseTypeAndFailScene() throws Exception {
        startActivity();
        GameBridge.init();
        // purchase_type is left out of both design ids, and purchase_scene out of purchase_fail's,
        // so its id is built from price.
        GameBridge.logEventNormal("purchase_ok", "{\"purchase_type\":\"inapp\",\"purchase_scene\":\"shop\"}");
        GameBridge.logEventNormal("purchase_fail", "{\"purchase_type\":\"inapp\",\"purchase_scene\":\"shop\",\"price\":1}");
        assertEquals(List.of("design purchase_ok:purchase_scene_shop {purchase_scene=shop}", "design purchase_fail:price_1.0 {price=1.0}"),
                GameAnalytics.events);
    }

    @Test
    public void nothingReachesGameAnalyticsBeforeInit() throws Exception {
        startActivity();
        GameBridge.logEvent("level_start");
        GameBridge.logEventStatus("coins", "500");
        assertEquals(1, tracked("level_start"));
        assertTrue(GameAnalytics.events.isEmpty());
    }

    @Test
    public void gameLogReportErrorAndSetLogDebugAreLogged() throws Exception {
        // Logging is on only inside the try; finally turns it off even if a call throws, so other
        // tests run with it disabled.
        SdkLogger.getInstance().setEnabled(true);
        try {
            GameBridge.gameLog("level 3 started");
            GameBridge.reportError("texture missing");
            GameBridge.setLogDebug(true);
        } finally {
            SdkLogger.getInstance().setEnabled(false);
        }
        assertEquals(List.of("level 3 started", "reportError::texture missing", "setLogDebug"),
                ShadowLog.getLogsForTag("ShareTraceGameBridge").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
