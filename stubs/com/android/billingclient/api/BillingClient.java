/*
 * Stand-in for Google Play Billing 4, a service of the device's Play Store app: this is the
 * store. It sells only the products handed to addProduct and answers unpaid: a billing flow ends
 * USER_CANCELED (ITEM_ALREADY_OWNED for an in-app product that is owned and not consumed) unless a
 * test calls payNextFlow(). Every answer comes through the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final String TAG = "BillingStandIn";
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNext;
    private static int tokens;
    /** Purchase tokens acknowledged and consumed, in order. */
    public static final List<String> acknowledged = new ArrayList<>();
    public static final List<String> consumed = new ArrayList<>();

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no checks; Play Billing's build throws without a listener or without
         * enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /** A product the store sells, as Play's SkuDetails JSON. */
    public static void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        products.put(details.getSku(), details);
    }

    /** A purchase already in the account's history. */
    public static void addPurchase(String purchaseJson) throws JSONException {
        owned.add(new Purchase(purchaseJson, ""));
    }

    /** Test only: the user pays in the next billing flow. */
    public static void payNextFlow() {
        payNext = true;
    }

    /** Test only: an empty store and account. */
    public static void reset() {
        products.clear();
        owned.clear();
        acknowledged.clear();
        consumed.clear();
        payNext = false;
    }

    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return connected;
    }

    /**
     * Always connects and never calls onBillingServiceDisconnected, unlike Play Billing's service
     * connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /**
     * Answers even before startConnection, as do the other calls here; Play Billing answers
     * SERVICE_DISCONNECTED on a client that is not ready.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        Log.i(TAG, "querySkuDetails " + params.type + " " + params.skus);
        post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.skus) {
                SkuDetails details = products.get(sku);
                if (details != null && details.getType().equals(params.type)) found.add(details);
            }
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
        });
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        post(() -> {
            List<Purchase> found = new ArrayList<>();
            for (Purchase purchase : owned) {
                if (typeOf(purchase).equals(skuType)) found.add(purchase);
            }
            Log.i(TAG, "queryPurchases " + skuType + " found " + found.size());
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        Log.i(TAG, "launchBillingFlow " + details.getSku() + " profile " + params.profileId);
        post(() -> {
            boolean pay = payNext;
            payNext = false;
            for (Purchase purchase : owned) {
                if (SkuType.INAPP.equals(details.getType()) && purchase.getSkus().contains(details.getSku())) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                    return;
                }
            }
            if (!pay) {
                Log.i(TAG, "unpaid: user canceled");
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA.STANDIN-" + (++tokens))
                        .put("packageName", packageName)
                        .put("productId", details.getSku())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", "token-" + tokens)
                        .put("obfuscatedAccountId", params.accountId)
                        .put("obfuscatedProfileId", params.profileId)
                        .put("acknowledged", false);
                if (SkuType.SUBS.equals(details.getType())) json.put("autoRenewing", true);
                Purchase purchase = new Purchase(json.toString(), "");
                owned.add(purchase);
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
            } catch (JSONException e) {
                listener.onPurchasesUpdated(new BillingResult(6, e.getMessage()), null);
            }
        });
        // Returns OK at once and shows no purchase screen, unlike Play Billing; the outcome comes
        // only through the listener.
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        post(() -> {
            Purchase purchase = find(params.purchaseToken);
            Log.i(TAG, "acknowledgePurchase " + params.purchaseToken + (purchase == null ? " not owned" : " ok"));
            if (purchase == null) {
                responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED));
                return;
            }
            try {
                owned.set(owned.indexOf(purchase), new Purchase(
                        new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            acknowledged.add(params.purchaseToken);
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        post(() -> {
            Purchase purchase = find(params.purchaseToken);
            Log.i(TAG, "consume " + params.purchaseToken + (purchase == null ? " not owned" : " ok"));
            if (purchase == null) {
                responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
                return;
            }
            owned.remove(purchase);
            consumed.add(params.purchaseToken);
            responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
        });
    }

    private static Purchase find(String token) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(token)) return purchase;
        }
        return null;
    }

    private static String typeOf(Purchase purchase) {
        return purchase.getOriginalJson().contains("autoRenewing") ? SkuType.SUBS : SkuType.INAPP;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }
}
