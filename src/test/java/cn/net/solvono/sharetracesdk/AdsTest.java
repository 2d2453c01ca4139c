/*
 * Tests the SDK's ad paths through GameBridge against the AdFill fake: a test sets AdFill's static
 * switches, starts the Activity, calls show or has methods, lets the loopers run, then checks
 * callbacks to the game, analytics events and the banner view. The switches are static, so
 * network() restores them after every test; timing tests advance the looper clock with idleFor to
 * bracket fill and retry delays.
 */
package cn.net.solvono.sharetracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.core.ads.InterstitialAdManager;

import com.applovin.mediation.ads.AdFill;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

/** Jobs 4, 5, 6 and 15: rewarded, interstitial and banner ads, and the mediation debugger. */
public class AdsTest extends SdkTestBase {

    /**
     * Runs after each test, so a leftover failure or click switch cannot change the next test's
     * loads and shows.
     */
    @After
    public void network() {
        AdFill.failNextLoads = 0;
        AdFill.clickNextShow = false;
        AdFill.failNextShow = false;
    }

    private static long fills(String adType) {
        // Substring match on eventCallback params: ad_event must come right before ad_type in the
        // JSON, and "video" would also match any ad type beginning with video.
        return received("eventCallback").stream().filter(event -> event.contains("\"ad_event\":\"fill\",\"ad_type\":\"" + adType)).count();
    }

    @Test
    public void rewardedVideoPlaysRewardsAndReloads() throws Exception {
        startActivity();
        assertTrue(GameBridge.hasRewardedVideoAd("shop"));
        // Makes the next show also report a click, so the clicked callback is expected too.
        AdFill.clickNextShow = true;
        GameBridge.showRewardedVideoAd("shop");
        settle();
        for (String callback : new String[]{"onRewardedVideoAdPlayStart", "onReward", "onRewardedVideoAdPlayClicked", "onRewardedVideoAdClosed"}) {
            assertEquals(callback, List.of("shop"), received(callback));
        }
        assertTrue(received("eventCallback").stream().anyMatch(event -> event.startsWith("{\"ad_event\":\"reward\",\"ad_type\":\"video\"")));
        assertTrue(SensorsDataAPI.sharedInstance().events.stream().anyMatch(event -> event.startsWith("click_reward ") && event.contains("\"gameEntry\":\"shop\"")));
        // A new ad is loaded after the close, so one is ready again.
        assertTrue(GameBridge.hasRewardedVideoAd("shop"));
    }

    @Test
    public void interstitialShowsClosesAndReloads() throws Exception {
        startActivity();
        assertTrue(GameBridge.hasInterstitialAd("level"));
        AdFill.clickNextShow = true;
        GameBridge.showInterstitialAd("level");
        settle();
        for (String callback : new String[]{"onInterstitialAdShow", "onInterstitialAdClicked", "onInterstitialAdClose"}) {
            assertEquals(callback, List.of("level"), received(callback));
        }
        assertTrue(received("eventCallback").stream().anyMatch(event -> event.startsWith("{\"ad_event\":\"impression\",\"ad_type\":\"inter\"")));
        assertTrue(InterstitialAdManager.getInstance().getLastShownTime() > 0);
        assertTrue(GameBridge.hasInterstitialAd("level"));
    }

    @Test
    public void adThatFailsToDisplayClosesAndReloads() throws Exception {
        startActivity();
        // Set again before the second show; the test expects each failed display to close its ad
        // with the entry, give no reward or show callback, and reload.
        AdFill.failNextShow = true;
        GameBridge.showRewardedVideoAd("shop");
        AdFill.failNextShow = true;
        GameBridge.showInterstitialAd("level");
        settle();
        assertEquals(List.of("shop"), received("onRewardedVideoAdClosed"));
        assertEquals(List.of("level"), received("onInterstitialAdClose"));
        assertTrue(received("onReward").isEmpty() && received("onInterstitialAdShow").isEmpty());
        assertTrue(GameBridge.hasRewardedVideoAd("shop"));
        assertTrue(GameBridge.hasInterstitialAd("level"));
    }

    @Test
    public void showWithoutAReadyAdShowsNothingAndStartsALoad() throws Exception {
        // Two failures: the test expects the startup loads of video and interstitial to fail, so
        // neither has filled before the shows.
        AdFill.failNextLoads = 2;
        startActivity();
        assertEquals(0, fills("video") + fills("inter"));
        GameBridge.showRewardedVideoAd("shop");
        GameBridge.showInterstitialAd("level");
        // FILL_MILLIS lets the loads started by the shows fill once each, and a fill arriving
        // after a show does not start playback.
        idleFor(AdFill.FILL_MILLIS);
        assertEquals(1, fills("video"));
        assertEquals(1, fills("inter"));
        assertTrue(received("onRewardedVideoAdPlayStart").isEmpty());
        assertTrue(received("onInterstitialAdShow").isEmpty());
    }

    @Test
    public void failedLoadIsRetriedAfterFiveSeconds() throws Exception {
        // idleFor accumulates: no fill 3900 ms after startActivity, one by 3900 + 400 = 4300 ms.
        // After the show with one more failure set, none by 4800 ms and one by 5200 ms, bracketing
        // the five-second retry.
        AdFill.failNextLoads = 1;
        startActivity();
        idleFor(3900);
        assertEquals(0, fills("video"));
        idleFor(400);
        assertEquals(1, fills("video"));
        AdFill.failNextLoads = 1;
        GameBridge.showInterstitialAd("level");
        settle();
        long before = fills("inter");
        idleFor(4800);
        assertEquals(before, fills("inter"));
        idleFor(400);
        assertEquals(before + 1, fills("inter"));
    }

    @Test
    public void callbacksCarryTheEntryOfTheLastCall() throws Exception {
        startActivity();
        // The callbacks fire during settle(), after all four calls, and the test expects them to
        // carry "second", the entry of the later has-call.
        GameBridge.showRewardedVideoAd("first");
        GameBridge.hasRewardedVideoAd("second");
        GameBridge.showInterstitialAd("first");
        GameBridge.hasInterstitialAd("second");
        settle();
        assertEquals(List.of("second"), received("onReward"));
        assertEquals(List.of("second"), received("onInterstitialAdClose"));
    }

    @Test
    public void bannerShowsFullWidthAtTheBottomAndDismisses() throws Exception {
        SDKActivity activity = startActivity();
        // Expected layout: first child of the content frame, bottom gravity, full display width
        // and 50 dp high; at density 2.0 that is Math.round(100) = 100 px.
        GameBridge.showBannerAd();
        FrameLayout content = activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(0);
        assertTrue(banner instanceof MaxAdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, params.width);
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), params.height);
        // Banner callbacks carry an empty param.
        assertEquals(List.of(""), received("onBannerShow"));
        banner.performClick();
        assertEquals(List.of(""), received("onBannerClicked"));
        GameBridge.dismissBannerAd();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(List.of(""), received("onBannerClose"));
    }

    /**
     * The sw600dp qualifier gives a tablet-size configuration, where the expected height is 90 dp.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletBannerIsNinetyDpHigh() throws Exception {
        SDKActivity activity = startActivity();
        GameBridge.showBannerAd();
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertEquals(Math.round(90 * activity.getResources().getDisplayMetrics().density), content.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void bannerAskedBeforeItsLoadAppearsWhenItLoads() throws Exception {
        // Built without startActivity's waiting, so the show request comes before the banner has
        // filled and no view exists yet.
        SDKActivity activity = Robolectric.buildActivity(SDKActivity.class).setup().get();
        idle();
        GameBridge.showBannerAd();
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertEquals(0, content.getChildCount());
        idleFor(AdFill.FILL_MILLIS);
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
    }

    @Test
    public void bannerWhoseLoadFailedStaysHidden() throws Exception {
        // The first three loads fail; the test expects the banner's load among them, leaving no
        // view and no onBannerShow.
        AdFill.failNextLoads = 3;
        SDKActivity activity = startActivity();
        GameBridge.showBannerAd();
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertEquals(0, content.getChildCount());
        assertTrue(received("onBannerShow").isEmpty());
    }

    @Test
    public void adDebugShowsTheMediationDebugger() throws Exception {
        startActivity();
        // Compared with the count before the call, since the SDK instance may keep counts from
        // earlier tests.
        int shown = AppLovinSdk.getInstance(SDKApplication.application).debuggerShown;
        GameBridge.showADDebug();
        assertEquals(shown + 1, AppLovinSdk.getInstance(SDKApplication.application).debuggerShown);
    }
}
