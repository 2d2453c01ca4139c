package cn.net.solvono.sharetracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;

import app.core.ads.BannerAd;
import app.core.ads.InterstitialAdManager;
import app.core.ads.RewardedAd;
import app.core.analytics.GameAnalyticsTracker;
import app.core.log.PrefsHelper;

import cn.net.solvono.sharetracesdk.bridge.SDKCallbackManager;
import cn.net.solvono.sharetracesdk.order.ShareTracePayManager;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.facebook.appevents.AppEventsLogger;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import gameserver.GameServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Plays the game engine: its receiver keeps each callback as "method param". Android starts
 * SDKApplication before each test; startActivity() starts the launcher Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Static, so it outlives each test and is emptied only by newProcess; the copy-on-write list
     * lets a test stream over it while the receiver adds to it.
     */
    protected static final List<String> callbacks = new CopyOnWriteArrayList<>();

    /** A device with Play services and this advertising id. */
    public static class DeviceWithGaid extends SDKApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the SDK's startup already finds the id; newProcess puts
            // it back to null, so other tests run as a device without one.
            AdvertisingIdClient.deviceAdvertisingId = "gaid-1";
            super.onCreate();
        }
    }

    @BeforeClass
    public static void engine() throws Exception {
        // Registered before any test starts the app, so callbacks sent during app and Activity
        // start are caught too.
        SDKCallbackManager.getInstance().setReceiver((method, param) -> callbacks.add(method + " " + param));
        // The server listens where the shipped config points the SDK, so the SDK's requests reach
        // GameServer and are recorded there.
        GameServer.start(shippedConfig().getJSONObject("project").getString("baseUrl"));
    }

    /** The config.json that ships with the app. */
    private static JSONObject shippedConfig() throws Exception {
        // The path is relative, so tests must run from the module directory; each call parses a
        // new copy, so edits never touch the file.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), StandardCharsets.UTF_8));
    }

    /** The launcher Activity of an app whose config.json is edited. */
    public static class EditedConfigActivity extends SDKActivity {
        /**
         * Static because Robolectric builds the Activity itself; withConfig sets it before
         * building, and it keeps the last built APK until the next withConfig.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    /** Builds the launcher Activity of the app packed with an edited config.json, not yet created. */
    protected static ActivityController<EditedConfigActivity> withConfig(ConfigEdit edit) throws Exception {
        JSONObject config = shippedConfig();
        // Edits a fresh copy of the shipped config, e.g. removing "project" or setting
        // project.test to true.
        edit.apply(config);
        Path dir = Files.createTempDirectory("config");
        Files.createDirectory(dir.resolve("assets"));
        Files.write(dir.resolve("assets/config.json"), config.toString().getBytes(StandardCharsets.UTF_8));
        // Packs the app's manifest and the edited assets into app.apk, linked against framework
        // resources at a fixed system path, so the machine needs aapt on its PATH and that file.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", "src/main/AndroidManifest.xml", "-A", dir.resolve("assets").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir.resolve("app.apk").toString()).inheritIO().start();
        // A nonzero exit of aapt fails the test before any Activity is built.
        assertEquals(0, aapt.waitFor());
        // Only this APK's assets are visible, so the Activity reads the edited config.json.
        EditedConfigActivity.assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(dir.resolve("app.apk").toString())).build();
        // Left uncreated so a caller can first load the config through it, then call setup.
        return Robolectric.buildActivity(EditedConfigActivity.class);
    }

    protected interface ConfigEdit {
        void apply(JSONObject config) throws JSONException;
    }

    protected static String prefs(String key) {
        // Reads from the application Robolectric created for the running test.
        return PrefsHelper.getString(SDKApplication.application, key);
    }

    /** The store's products: two in-app ones and a subscription. */
    protected static void addProducts() throws JSONException {
        // Amounts are in micros: $0.99 is 0.99 × 1,000,000 = 990000.
        BillingClient.addProduct("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"100 coins\"}");
        BillingClient.addProduct("{\"productId\":\"coins_500\",\"type\":\"inapp\",\"price\":\"$3.99\",\"price_amount_micros\":3990000,\"price_currency_code\":\"USD\",\"title\":\"500 coins\"}");
        BillingClient.addProduct("{\"productId\":\"vip_week\",\"type\":\"subs\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"VIP week\"}");
    }

    /** The callbacks of one method, as their params. */
    protected static List<String> received(String method) {
        // Matching "method " with its space keeps a method from catching another whose name starts
        // with it; dropping method.length() + 1 characters leaves the param, e.g.
        // "onStuffTurnChanged false" gives "false".
        return callbacks.stream().filter(c -> c.startsWith(method + " "))
                .map(c -> c.substring(method.length() + 1)).collect(Collectors.toList());
    }

    /** Ends the app's process, whose prefs stay, and empties the stand-ins' records. */
    @After
    public void newProcess() throws Exception {
        // Runs the work the finished test left pending first; if it ran after the clearing, it
        // would add to the next test's records.
        settle();
        callbacks.clear();
        SensorsDataAPI.sharedInstance().events.clear();
        GameAnalytics.events.clear();
        FirebaseAnalytics.events.clear();
        AppEventsLogger.purchases.clear();
        Adjust.trackedEvents.clear();
        GameServer.requests.clear();
        GameServer.orders.clear();
        AdvertisingIdClient.deviceAdvertisingId = null;
        BillingClient.reset();
        GameBridge.gameInit = false;
        // Resets every static field whose type is its own class: the first three classes get null,
        // the three ad classes a new instance from their no-arg constructor, private or not. The
        // constructor is looked up for each such field, so every listed class needs a no-arg
        // constructor, even those set to null.
        for (Class<?> type : new Class<?>[]{CoreSDK.class, ShareTracePayManager.class, GameAnalyticsTracker.class,
                RewardedAd.class, InterstitialAdManager.class, BannerAd.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    Constructor<?> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    field.setAccessible(true);
                    field.set(null, type == CoreSDK.class || type == ShareTracePayManager.class
                            || type == GameAnalyticsTracker.class ? null : constructor.newInstance());
                }
            }
        }
    }

    protected SDKActivity startActivity() {
        // setup runs create, start and resume; one second of looper time then lets delayed startup
        // work run.
        SDKActivity activity = Robolectric.buildActivity(SDKActivity.class).setup().get();
        idleFor(1000);
        return activity;
    }

    protected static void idle() {
        // Runs what is due now without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper as the given time passes. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the background work run until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds, each 10 ms of looper time plus 20 ms of real sleep for other
        // threads: about 2.5 s of looper time and 5 s of sleep before giving up.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idleFor(10);
            Thread.sleep(20);
        }
        // Runs what the last round left due before the final check.
        idle();
        // The message lists every callback received, to show what came instead.
        assertTrue("timed out; callbacks " + callbacks, condition.getAsBoolean());
    }

    protected static void awaitCallback(String prefix) throws InterruptedException {
        // Prefixes end in a space, as "subList ", so only that method matches.
        await(() -> callbacks.stream().anyMatch(c -> c.startsWith(prefix)));
    }

    /** Lets the main looper and the background work run for a while. */
    protected static void settle() throws InterruptedException {
        // A fixed 15 rounds, 150 ms of looper time and 300 ms of sleep, for work with no callback
        // to wait on.
        for (int i = 0; i < 15; i++) {
            idleFor(10);
            Thread.sleep(20);
        }
    }
}
