/*
 * Tests the purchase flows end to end against the BillingClient fake and the local GameServer: a
 * payment creates a server order, runs the billing flow, is verified by the server and is reported
 * to the game and the analytics fakes. startBilling() is the shared start: products registered,
 * Activity set up, GameBridge.init called and the subList callback awaited before any payment
 * call. GameServer's error and status switches are static, so tests that set them restore them in
 * finally.
 */
package cn.net.solvono.sharetracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.facebook.appevents.AppEventsLogger;
import com.gameanalytics.sdk.GameAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import gameserver.GameServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Jobs 8 to 12: purchases, subscriptions, product lists, completion and incomplete purchases. */
public class PaymentTest extends SdkTestBase {
    /**
     * Both product and scene are needed; a request lacking scene ends in paidError.
     */
    private static final String COINS = "{\"product\":\"coins_100\",\"scene\":\"shop\"}";

    /** The app started and the game's init done, with billing connected and its lists sent. */
    private static ActivityController<SDKActivity> startBilling() throws Exception {
        // Registered before setup, so the product lists sent at startup include them.
        addProducts();
        ActivityController<SDKActivity> controller = Robolectric.buildActivity(SDKActivity.class).setup();
        GameBridge.init();
        // Payment calls made before billing starts send nothing (see
        // nothingHappensBeforeBillingStarts), so this waits for the subList callback first.
        awaitCallback("subList ");
        return controller;
    }

    private static String purchase(String product, String token, String order, boolean subscription, boolean renewing) {
        return "{\"productId\":\"" + product + "\",\"purchaseToken\":\"" + token + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"obfuscatedAccountId\":\"player\",\"obfuscatedProfileId\":\"" + order + "\",\"acknowledged\":" + subscription
                + (subscription ? ",\"autoRenewing\":" + renewing : "") + "}";
    }

    private static List<String> requests(String action) {
        // Substring match, so requests("verify") also matches verify_list requests.
        return GameServer.requests.stream().filter(request -> request.contains("action=" + action)).collect(Collectors.toList());
    }

    @Test
    public void paidPurchaseIsVerifiedAndRecorded() throws Exception {
        startBilling();
        // Without this the next billing flow ends unpaid, which
        // unpaidPurchaseCancelsTheServerOrder relies on.
        BillingClient.payNextFlow();
        GameBridge.doPay(COINS);
        awaitCallback("paidSuccess ");
        JSONArray paid = new JSONArray(received("paidSuccess").get(0));
        assertEquals("coins_100", paid.getJSONObject(0).getString("product"));
        // The server verified the very token reported to the game.
        assertTrue(requests("verify").get(0).contains("&token=" + paid.getJSONObject(0).getString("token")));
        // Adjust.trackedEvents may fill after paidSuccess arrives, hence the wait; the
        // GameAnalytics business event gives 0.99 USD as 99 cents.
        await(() -> !Adjust.trackedEvents.isEmpty());
        assertEquals(List.of("0.99 USD coins_100"), AppEventsLogger.purchases);
        assertTrue(GameAnalytics.events.contains("business USD 99 100 coins coins_100 shop"));
        assertEquals(List.of("adjust-purchase-token 0.99 USD"), Adjust.trackedEvents);
    }

    @Test
    public void unpaidPurchaseCancelsTheServerOrder() throws Exception {
        startBilling();
        GameBridge.doPay(COINS);
        awaitCallback("paidCancel ");
        await(() -> requests("cancel").size() == 1);
        // The greedy .* keeps only the text after the last order_id=.
        String orderId = requests("cancel").get(0).replaceAll(".*order_id=", "");
        assertEquals("cancelled", GameServer.orders.get(orderId).get("status"));
        assertTrue(SensorsDataAPI.sharedInstance().events.stream().anyMatch(event -> event.startsWith("purchase_fail ")
                && event.contains("\"purchase_failtype\":\"cancel\"")));
    }

    @Test
    public void serverRefusalsEndInPaidErrorOrPaidCancel() throws Exception {
        ActivityController<SDKActivity> controller = startBilling();
        // A non-zero code makes the server refuse order creation; its message becomes the
        // paidError param.
        GameServer.createErrorCode = 50001;
        GameServer.createErrorMessage = "out of stock";
        try {
            GameBridge.doPay(COINS);
            awaitCallback("paidError ");
        } finally {
            GameServer.createErrorCode = 0;
        }
        assertEquals(List.of("out of stock"), received("paidError"));
        // An HTTP 503 is reported as a JSON paidError carrying the code and a message.
        GameServer.status = 503;
        try {
            GameBridge.doSub("{\"product\":\"vip_week\",\"scene\":\"vip\"}");
            await(() -> received("paidError").size() == 2);
        } finally {
            GameServer.status = 200;
        }
        assertEquals("{\"code\":503,\"message\":\"unavailable\"}", received("paidError").get(1));
        // Both refusals ended their purchase, so a resume refreshes the subscription state.
        int refreshes = received("subsAvailable").size();
        controller.pause().resume();
        // refreshes was read before the resume, so this waits for a new subsAvailable callback.
        await(() -> received("subsAvailable").size() > refreshes);
        BillingClient.payNextFlow();
        GameBridge.doPay(COINS);
        idle();
        // Waits up to 250 × 20 ms = 5 s for the order to exist, then cancels it on the server, so
        // verification finds it cancelled and the paid flow ends in paidCancel.
        for (int i = 0; i < 250 && GameServer.orders.isEmpty(); i++) {
            Thread.sleep(20);
        }
        GameServer.orders.values().forEach(order -> order.put("status", "cancelled"));
        awaitCallback("paidCancel ");
        assertTrue(received("paidSuccess").isEmpty());
    }

    @Test
    public void unknownProductOrIncompleteJsonIsAPaidError() throws Exception {
        startBilling();
        GameBridge.doPay("{\"product\":\"gems_1\",\"scene\":\"shop\"}");
        GameBridge.doPay("{\"product\":\"coins_100\"}");
        GameBridge.doPay("not json");
        settle();
        // Each bad call gives one paidError; the unknown product's id is the param, and no server
        // order is created.
        assertEquals(3, received("paidError").size());
        assertTrue(received("paidError").contains("gems_1"));
        assertTrue(requests("create").isEmpty());
    }

    @Test
    public void alreadyOwnedItemIsVerifiedAgainFromHistory() throws Exception {
        startBilling();
        BillingClient.payNextFlow();
        GameBridge.doPay(COINS);
        awaitCallback("paidSuccess ");
        String token = new JSONArray(received("paidSuccess").get(0)).getJSONObject(0).getString("token");
        // The first item was not consumed, so buying it again reports paidCancel with an empty
        // param and then offers the old token through incompleteList.
        GameBridge.doPay(COINS);
        awaitCallback("incompleteList ");
        assertEquals(List.of(""), received("paidCancel"));
        assertEquals(token, new JSONArray(received("incompleteList").get(0)).getJSONObject(0).getString("token"));
    }

    @Test
    public void subscriptionIsVerifiedAndMadeAvailable() throws Exception {
        startBilling();
        BillingClient.payNextFlow();
        GameBridge.doSub("{\"product\":\"vip_week\",\"scene\":\"vip\"}");
        awaitCallback("paidSuccess ");
        // Both are awaited because the availability array may come after paidSuccess.
        awaitCallback("subsAvailableArray ");
        assertTrue(received("paidSuccess").get(0).contains("\"order_type\":\"subs\""));
        assertTrue(GameBridge.getSubsAvailable());
        assertTrue(GameBridge.getSubsAvailable("vip_week"));
        assertEquals(List.of("[{\"productId\":\"vip_week\",\"subsAvailable\":true}]"), received("subsAvailableArray"));
        assertEquals(1, received("startTime").size());
    }

    @Test
    public void subscriptionStateFollowsAutoRenewal() throws Exception {
        // Only the auto-renewing subscription counts as available; the array lists all three with
        // their state.
        BillingClient.addPurchase(purchase("vip_month", "ending", "order-2", true, false));
        BillingClient.addPurchase(purchase("vip_week", "renewing", "order-1", true, true));
        BillingClient.addPurchase(purchase("vip_year", "lapsed", "order-3", true, false));
        ActivityController<SDKActivity> controller = startBilling();
        assertTrue(GameBridge.getSubsAvailable());
        assertTrue(GameBridge.getSubsAvailable("vip_week"));
        assertFalse(GameBridge.getSubsAvailable("vip_month"));
        assertEquals(List.of("[{\"productId\":\"vip_month\",\"subsAvailable\":false},{\"productId\":\"vip_week\",\"subsAvailable\":true},"
                + "{\"productId\":\"vip_year\",\"subsAvailable\":false}]"), received("subsAvailableArray"));
        // With the purchases gone, the refresh on resume turns availability off and sends "false".
        BillingClient.reset();
        controller.pause().resume();
        settle();
        assertFalse(GameBridge.getSubsAvailable());
        assertFalse(GameBridge.getSubsAvailable("vip_week"));
        assertEquals("false", received("subsAvailable").get(received("subsAvailable").size() - 1));
    }

    @Test
    public void billingStartSendsTheProductLists() throws Exception {
        startBilling();
        JSONArray products = new JSONArray(received("productList").get(0));
        // productList holds the two inapp products in the order added; the subscription goes to
        // subList.
        assertEquals(2, products.length());
        assertEquals("coins_500", products.getJSONObject(1).getString("productId"));
        assertEquals("vip_week", new JSONArray(received("subList").get(0)).getJSONObject(0).getString("productId"));
    }

    @Test
    public void purchaseCompleteAcknowledgesSubscriptionsAndConsumesItems() throws Exception {
        BillingClient.addPurchase(purchase("coins_100", "item", "order-1", false, false));
        BillingClient.addPurchase(purchase("vip_week", "subscription", "order-2", true, true));
        startBilling();
        // The subscription token is acknowledged and the item token consumed, whatever their order
        // in the array.
        GameBridge.purchaseComplete("[{\"order_type\":\"subs\",\"token\":\"subscription\"},{\"order_type\":\"inapp\",\"token\":\"item\"}]");
        settle();
        assertEquals(List.of("subscription"), BillingClient.acknowledged);
        assertEquals(List.of("item"), BillingClient.consumed);
    }

    @Test
    public void queryIncompleteVerifiesHistoryInOneRequest() throws Exception {
        // The server knows order-7 only. The four history entries set which go into the single
        // verify_list request: unacknowledged purchases with an order id go in, the acknowledged
        // subscription and the purchase without account or profile ids stay out, and only the
        // known order comes back.
        Map<String, String> order = new HashMap<>();
        order.put("product_id", "coins_100");
        order.put("status", "created");
        GameServer.orders.put("order-7", order);
        BillingClient.addPurchase("{\"productId\":\"coins_500\",\"purchaseToken\":\"outside\",\"purchaseTime\":1700000000000,\"purchaseState\":0}");
        BillingClient.addPurchase(purchase("coins_100", "known", "order-7", false, false));
        BillingClient.addPurchase(purchase("coins_500", "unknown", "order-8", false, false));
        BillingClient.addPurchase(purchase("vip_week", "acknowledged", "order-9", true, true));
        startBilling();
        GameBridge.queryIncomplete();
        awaitCallback("incompleteList ");
        assertEquals(1, requests("verify_list").size());
        String body = requests("verify_list").get(0);
        assertTrue(body.contains("\"known\"") && body.contains("\"unknown\"") && !body.contains("\"acknowledged\"") && !body.contains("\"outside\""));
        JSONArray incomplete = new JSONArray(received("incompleteList").get(0));
        assertEquals(1, incomplete.length());
        assertEquals("known", incomplete.getJSONObject(0).getString("token"));
    }

    @Test
    public void nothingHappensBeforeBillingStarts() throws Exception {
        // No init and no products: every payment call must send no request and no paid or
        // incompleteList callback.
        startActivity();
        GameBridge.doPay(COINS);
        GameBridge.doSub("{\"product\":\"vip_week\",\"scene\":\"vip\"}");
        GameBridge.purchaseComplete("[{\"order_type\":\"inapp\",\"token\":\"item\"}]");
        GameBridge.queryIncomplete();
        settle();
        assertTrue(GameServer.requests.isEmpty());
        assertTrue(callbacks.stream().noneMatch(callback -> callback.startsWith("paid") || callback.startsWith("incompleteList")));
    }
}
