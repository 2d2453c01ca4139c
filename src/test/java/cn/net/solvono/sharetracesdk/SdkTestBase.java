package cn.net.solvono.sharetracesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.ads.BannerAd;
import app.core.ads.InterstitialAdManager;
import app.core.ads.RewardedAd;
import app.core.analytics.GameAnalyticsTracker;

import cn.net.solvono.sharetracesdk.bridge.SDKCallbackManager;
import cn.net.solvono.sharetracesdk.order.ShareTracePayManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import gameserver.GameServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the game engine: its receiver keeps each callback as "method param". Android starts
 * SDKApplication before each test; startActivity() starts the launcher Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final List<String> callbacks = new CopyOnWriteArrayList<>();

    /** A device with Play services and this advertising id. */
    public static class DeviceWithGaid extends SDKApplication {
        @Override
        public void onCreate() {
            AdvertisingIdClient.deviceAdvertisingId = "gaid-1";
            super.onCreate();
        }
    }

    @BeforeClass
    public static void engine() throws Exception {
        SDKCallbackManager.getInstance().setReceiver((method, param) -> callbacks.add(method + " " + param));
        GameServer.start("http://127.0.0.1:18765");
    }

    @After
    public void newProcess() throws Exception {
        settle();
        callbacks.clear();
        AdvertisingIdClient.deviceAdvertisingId = null;
        BillingClient.reset();
        GameBridge.gameInit = false;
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
        SDKActivity activity = Robolectric.buildActivity(SDKActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the background work run until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out; callbacks " + callbacks, condition.getAsBoolean());
    }

    protected static void awaitCallback(String prefix) throws InterruptedException {
        await(() -> callbacks.stream().anyMatch(c -> c.startsWith(prefix)));
    }

    /** Lets the main looper and the background work run for a while. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            idle();
            Thread.sleep(20);
        }
    }
}
