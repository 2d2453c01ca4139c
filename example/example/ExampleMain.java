/*
 * Drives the SDK as a scripted game engine under Robolectric. device() runs once before the test
 * and installs shared fakes: Android logs and every game callback go to stdout, and the billing
 * fake gets its products. run() starts GameServer at the base URL from config.json, sets up
 * SDKActivity, then hands each script line to call(), which reflects onto a GameBridge method or
 * an SDKApplication field. After each line settle() lets queued and background work finish, and
 * the Activity starts the line caused are drained and printed under its '> ' echo.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.net.solvono.sharetracesdk.GameBridge;
import cn.net.solvono.sharetracesdk.SDKActivity;
import cn.net.solvono.sharetracesdk.SDKApplication;
import cn.net.solvono.sharetracesdk.bridge.SDKCallbackManager;
import cn.net.solvono.sharetracesdk.model.ConfigurationModel;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import gameserver.GameServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The example plays the game engine: Android (Robolectric) starts SDKApplication and the launcher
 * Activity, then each line of the calls file (-Dcalls) is a GameBridge static method and its
 * arguments (a name alone passes "" to a one-argument method), or a public static field of
 * SDKApplication and its value. Callbacks print as "callback method param", and each Activity a
 * call starts as "started action data" ("started nothing" when it starts none).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @BeforeClass
    public static void device() throws Exception {
        ShadowLog.stream = System.out;
        // Set before the Activity is built, so callbacks sent during startup are printed too.
        SDKCallbackManager.getInstance().setReceiver((method, param) -> System.out.println("callback " + method + " " + param));
        AdvertisingIdClient.deviceAdvertisingId = "38400000-8cf0-11bd-b23e-10b96e40000d";
        // price_amount_micros is the price times one million: 990000 gives 0.99, matching "$0.99".
        BillingClient.addProduct("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"100 coins\"}");
        BillingClient.addProduct("{\"productId\":\"coins_500\",\"type\":\"inapp\",\"price\":\"$3.99\",\"price_amount_micros\":3990000,\"price_currency_code\":\"USD\",\"title\":\"500 coins\"}");
        BillingClient.addProduct("{\"productId\":\"vip_week\",\"type\":\"subs\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"VIP week\"}");
    }

    @Test
    public void run() throws Exception {
        // Started before the Activity exists, so requests made during startup find the server
        // listening; load() also caches the config for getConfig().
        GameServer.start(ConfigurationModel.load(SDKApplication.application).getProject().getBaseUrl());
        Robolectric.buildActivity(SDKActivity.class).setup();
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Only a '#' in the first column marks a comment, since this check runs before trim().
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Limit 2 splits at the first space only, so a line "doPay {"a": 1}" gives the name
            // doPay and the JSON with its inner space intact.
            String[] words = line.trim().split(" ", 2);
            Object result = call(words[0], words.length > 1 ? words[1] : "");
            if (result != null) System.out.println("returned " + result);
            settle();
            boolean startedNone = true;
            // getNextStartedActivity removes each Intent it returns, so the loop empties the queue
            // and the next line reports only its own starts.
            for (Intent started; (started = shadowOf(SDKApplication.application).getNextStartedActivity()) != null; startedNone = false) {
                System.out.println("started " + started.getAction() + " " + started.getData()
                        + (started.getPackage() == null ? "" : " package " + started.getPackage()));
            }
            if (startedNone) System.out.println("started nothing");
        }
    }

    /**
     * A method qualifies by name; with no arguments it must have zero or one parameter, otherwise
     * at least one and no more than the space-separated words, and the fewest parameters wins. So
     * "getSubsAvailable" alone picks the zero-argument form and "getSubsAvailable vip_week" the
     * one-argument form.
     */
    private static Object call(String name, String rest) throws Exception {
        Method chosen = null;
        for (Method method : GameBridge.class.getMethods()) {
            int arity = method.getParameterCount();
            // Limit -1 keeps trailing empty words, so "a " counts as two words and "" as one.
            if (method.getName().equals(name) && (rest.isEmpty() ? arity <= 1 : arity > 0)
                    && rest.split(" ", -1).length >= arity
                    && (chosen == null || arity < chosen.getParameterCount())) {
                chosen = method;
            }
        }
        // No method matched: the name must be a public static field of SDKApplication, else
        // getField throws and the run stops; the field gets the raw text.
        if (chosen == null) {
            Field field = SDKApplication.class.getField(name);
            field.set(null, rest);
            return null;
        }
        Class<?>[] types = chosen.getParameterTypes();
        // The limit equals the parameter count, so the last parameter takes the rest of the line
        // with its spaces; max(..., 1) avoids limit 0, which would split at every space.
        String[] words = rest.split(" ", Math.max(types.length, 1));
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == boolean.class ? Boolean.parseBoolean(words[i]) : words[i];
        }
        return chosen.invoke(null, args);
    }

    /** Lets the main looper and the background work run. */
    private static void settle() throws InterruptedException {
        // Each round advances the main looper's clock 20 ms and runs due tasks, then sleeps 20 ms
        // so background threads can post results for the next round; 25 rounds give about 500 ms
        // of looper time.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
