/*
 * Runs Google Play Billing purchases and subscriptions for a game through one instance that
 * getInstance creates on first use. init builds the BillingClient and its purchase listener, and
 * the public entry points reconnect the client when it is not ready before they act. A purchase
 * goes through a SKU details query, then a server order-create POST on a background executor, then
 * launchBillingFlow on the main thread with the server order ID as the profile ID; the listener's
 * result then triggers a server verify call or a cancel call. Owned purchases found by history
 * queries are re-sent to the server in one batch. Results reach the game as named string
 * callbacks, and verified purchases are also logged to analytics and attribution services.
 */
package cn.net.solvono.sharetracesdk.order;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.net.solvono.sharetracesdk.CoreSDK;
import cn.net.solvono.sharetracesdk.bridge.SDKCallbackManager;
import cn.net.solvono.sharetracesdk.model.ConfigurationModel;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.gson.Gson;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.core.MainThread;
import app.core.analytics.AdEventTracker;
import app.core.analytics.GameAnalyticsTracker;
import app.core.log.SdkLogger;
import app.core.log.PrefsHelper;
import app.core.threads.BackgroundExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are written from billing callbacks, from the background executor and from
 * main-thread posts, and other methods read them later, so the order in which async results arrive
 * decides what they hold.
 */
public class ShareTracePayManager {

    /**
     * Set by getInstance on its first call. Each public method works on this one object, so init
     * must run on it before the purchase and check methods do anything.
     */
    private static ShareTracePayManager instance;

    private ShareTracePayManager(){

    }

    /**
     * Assigned only in init. Each query, launch, consume and acknowledge goes through this client,
     * so methods that use it without an initSuccess check also depend on init having run.
     */
    private BillingClient mBillingClient;

    /**
     * Holds the server order ID from the last successful create response. The listener's cancel
     * URL reads it, and doQuery uses it as the fallback for the gaid preference. Before any order
     * is created it is empty, so a cancel sent then carries an empty order_id.
     */
    private String orderId = "";

    /**
     * Read by both subsAvailable overloads. getSubState rewrites it after each subscription query
     * and sets it to false when the list is empty, the query fails or the JSON cannot be parsed.
     */
    private boolean subsAvailable = false;
    /**
     * Set in init before the billing connection finishes. It marks that init ran, not that the
     * client is connected, and it gates doPay, doSub, doCheck, completePurchase and
     * backAndGetSubStatus.
     */
    private boolean initSuccess = false;
    /**
     * Becomes true once SKU details for a purchase arrive. It is cleared one second after the
     * listener fires, or right away through a main-thread post when order creation fails. While it
     * is true, backAndGetSubStatus skips its subscription refresh.
     */
    private boolean purchasing = false;

    /**
     * The scene of the latest doPay or doSub request. It goes into reportEvent properties and into
     * the GameAnalytics business event in logPurchaseSuccess.
     */
    private String purchaseScene = "";
    /**
     * SKU details of the product whose purchase was started last. reportEvent sends nothing while
     * this is null, and logPurchaseSuccess falls back to it when its own details query returns
     * nothing.
     */
    private SkuDetails details;

    /**
     * Product IDs of the auto-renewing subscriptions from the latest subscription query.
     * subsAvailable(String) looks IDs up here.
     */
    private final ArrayList<String> subIDs = new ArrayList<>();

    private static final String TAG = "ShareTracePayManager";

    /**
     * Facebook event logger created in init. logPurchaseSuccess returns at once while it is null.
     */
    private AppEventsLogger logger;
    /**
     * The activity from init. It is used to launch the billing flow, to read the package name for
     * server URLs and to read the gaid preference.
     */
    private Activity activity;

    /**
     * Lazily creates the single instance. The instance keeps its state across calls, so a later
     * init call replaces the activity, the logger and the client on the same object.
     */
    public static ShareTracePayManager getInstance(){
        if (instance==null){
            instance = new ShareTracePayManager();
        }
        return instance;
    }

    /**
     * Stores the activity and logger, builds the client with the purchase listener, and then loads
     * the subscription state and the product lists. If the client is not ready, the loading waits
     * for the connection callback.
     */
    public void init(final Activity activity){
        this.activity = activity;

        logger = AppEventsLogger.newLogger(activity);

        // Receives the result of each billing flow. OK with purchases goes to handlePayment for
        // server verification. Each other code reports purchase_fail, tells the game paidCancel
        // and posts a cancel for the current order on the background executor.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
            SdkLogger.getInstance().logError(TAG,"response==" + billingResult.getResponseCode());

            // Built before the switch from the current orderId, so it names the order that
            // createOrder opened for the flow that just finished.
            String url = CoreSDK.getInstance().getBaseURL() + "/opay?action=cancel&order_id=" + orderId;
            switch (billingResult.getResponseCode()){
                case BillingClient.BillingResponseCode.OK:
                    // An OK result with a null list returns here, before the delayed purchasing
                    // reset at the end of the listener.
                    if(list == null){
                        return;
                    }
                    handlePayment(list);
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    // The item is already owned, so besides cancelling this order the code runs
                    // checkHistory(false). That re-sends owned, unconsumed in-app purchases for
                    // verification and refreshes the subscription state.
                    reportEvent("purchase_fail","item_already_owned");
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel","");
                    BackgroundExecutor.getInstance().getExecutor()
                            .execute(() -> cancelOrder(url));
                    checkHistory(false);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    reportEvent("purchase_fail","cancel");
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel","");
                    BackgroundExecutor.getInstance().getExecutor().execute(() -> cancelOrder(url));
                    break;
                default:
                    // The fail type joins the store's debug message and the numeric code with
                    // "::", for example message "x" and code 5 give "x::5".
                    reportEvent("purchase_fail",billingResult.getDebugMessage() + "::" + billingResult.getResponseCode());
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel","");
                    BackgroundExecutor.getInstance().getExecutor().execute(() -> cancelOrder(url));
                    break;
            }

            //延迟重置购买中状态
            MainThread.getMainHandler()
                    .postDelayed(() -> purchasing = false, 1000);
        };

        // Set before the connection attempt, so the public methods are enabled even if the billing
        // setup later fails.
        initSuccess = true;

        // enablePendingPurchases is set on the builder. Purchases that are not yet in the
        // PURCHASED state are later skipped by handlePayment and handlePurchase.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        if (mBillingClient.isReady()){
            getSubState(false);
            getProducts();
        }else{
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    getSubState(false);
                    getProducts();
                }

                @Override
                public void onBillingServiceDisconnected() {}
            });
        }
    }

    /**
     * Returns the flag from the latest subscription query. Until a query finishes it is false.
     */
    public boolean subsAvailable(){
        return subsAvailable;
    }

    /**
     * Empty or null IDs give false, and so does a cleared global flag. Otherwise the ID must be in
     * subIDs; for example, with subIDs ["vip_month"], "vip_month" gives true and "vip_year" gives
     * false.
     */
    public boolean subsAvailable(String productID){
        if (TextUtils.isEmpty(productID)){
            return false;
        }
        SdkLogger.getInstance().logError(TAG,"subsAvailable::" + productID);
        if (!subsAvailable){
            return false;
        }
        return subIDs.contains(productID);
    }

    /**
     * Re-submits owned in-app purchases through handlePurchase and refreshes the subscriptions.
     * When checkAll is true it also re-sends the product lists to the game.
     */
    private void checkHistory(boolean checkAll){
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                    // An empty OK result ends the in-app part here, so nothing is sent to
                    // verify_list for in-app items.
                    if (list.isEmpty()){
                        return;
                    }
                    //补单
                    handlePurchase(list);
                }
            }
        });

        // Called right after the in-app query is issued, not from its callback, so the in-app and
        // subscription queries run at the same time. getSubState(false) also re-submits
        // subscription purchases through handlePurchase.
        getSubState(false);
        if (checkAll) {
            getProducts();
        }
    }

    /**
     * Sends the configured in-app and subscription catalogs to the game. A null pay model does
     * nothing. After a connection attempt, the query runs only when setup returns OK.
     */
    public void getProducts(){
        ConfigurationModel.GooglePayModel product = ConfigurationModel.getConfig().getGooglePayModel();
        if (product==null){
            return;
        }
        if (mBillingClient.isReady()){
            doQuery(product);
        }else{
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        doQuery(product);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {}
            });
        }
    }

    /**
     * Expects JSON such as {"product":"gem_100","scene":"shop"}. A missing key throws
     * JSONException, which reaches the game as paidError with the exception message. The scene is
     * stored before the initSuccess check, so even an ignored call updates purchaseScene.
     */
    public void doPay(String json){
        try {
            JSONObject obj = new JSONObject(json);
            String product = obj.getString("product");
            String scene = obj.getString("scene");
            purchaseScene = scene;

            if (!initSuccess){
                return;
            }

            if (mBillingClient.isReady()){
                // Goes to the single-product doQuery overload, which starts the order and the
                // purchase, not to the catalog overload.
                doQuery(product);
            }else{
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            doQuery(product);
                        }else{
                            // Connection failures tell the game paidError with a reason prefix and
                            // the product ID, for example "billingResult::gem_100".
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "billingResult::" + product);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        SDKCallbackManager.getInstance().callbackToGame("paidError", "BillingServiceDisconnected::" + product);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
        }
    }

    /**
     * Unlike doPay, this checks initSuccess before parsing. The raw JSON string is passed on whole
     * to doQueryAndSub, which parses it again.
     */
    public void doSub(String json){
        if (!initSuccess){
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            String product = obj.getString("product");
            String scene = obj.getString("scene");
            purchaseScene = scene;

            if (mBillingClient.isReady()){
                doQueryAndSub(json);
            }else{
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                            doQueryAndSub(json);
                        }else{
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "billingResult::" + product);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        SDKCallbackManager.getInstance().callbackToGame("paidError", "BillingServiceDisconnected::" + product);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
        }
    }

    /**
     * Runs the full history check with checkAll true, so it re-submits owned purchases and also
     * reloads both product lists.
     */
    public void doCheck(){
        if (!initSuccess){
            return;
        }
        if (mBillingClient.isReady()){
            checkHistory(true);
        }else{
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    checkHistory(true);
                }

                @Override
                public void onBillingServiceDisconnected() {}
            });
        }
    }

    /**
     * Takes an array such as
     * [{"order_type":"subs","token":"t1"},{"order_type":"inapp","token":"t2"}]. It acknowledges t1
     * and consumes t2. Any value other than "subs" is consumed, and each result is only logged.
     */
    public void completePurchase(String json){
        if (!initSuccess){
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i=0;i<jsonArray.length();i++){
                // A non-object element throws ClassCastException, and a missing key throws
                // JSONException. Both land in the general catch and stop the loop, but calls made
                // for earlier elements stay in flight.
                JSONObject data = (JSONObject) jsonArray.get(i);
                String orderType = data.getString("order_type");
                String token = data.getString("token");
                if ("subs".equals(orderType)){
                    final AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult ->
                            SdkLogger.getInstance().logError(TAG,"acknowledgePurchase==" + billingResult.getResponseCode()));
                }else{
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    mBillingClient.consumeAsync(consumeParams,
                            (billingResult, outToken) -> SdkLogger.getInstance().logError(TAG,"consumeAsync==" + billingResult.getResponseCode()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the subscription state without re-submitting anything new. It is skipped while a
     * purchase is in progress.
     */
    public void backAndGetSubStatus(){
        if (!initSuccess){
            return;
        }
        if (purchasing){
            return;
        }
        if (mBillingClient.isReady()){
            getSubState(false);
        }else{
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    getSubState(false);
                }

                @Override
                public void onBillingServiceDisconnected() {}
            });
        }
    }

    //region subfunctions
    private void getSubState(boolean isPaySuccess){
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> subPurchaseList) {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK){
                    // An empty OK list clears the subscription state. The game then gets a single
                    // "false" callback and no subsAvailableArray.
                    if (subPurchaseList.isEmpty()){
                        //重置
                        SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                        subsAvailable = false;
                        subIDs.clear();
                    }else{
                        if (!isPaySuccess){
                            //补单
                            handlePurchase(subPurchaseList);
                        }

                        try {
                            JSONArray jsonArray = new JSONArray();
                            subIDs.clear();
                            for (Purchase purchase : subPurchaseList) {
                                JSONObject jsonObject = new JSONObject();
                                // Each purchase's original JSON is parsed again to read
                                // autoRenewing, purchaseState and purchaseTime. A missing key
                                // throws JSONException and ends the loop in the catch below.
                                JSONObject subJson = new JSONObject(purchase.getOriginalJson());

                                // Only the first SKU of each purchase is used as its product ID.
                                String productId = purchase.getSkus().get(0);
                                jsonObject.put("productId",productId);

                                boolean isAutoRenewing = subJson.getBoolean("autoRenewing");
                                int purchaseState = subJson.getInt("purchaseState");
                                // The global flag ends true if any purchase in the list is
                                // auto-renewing. "subsAvailable" and "startTime" are sent once
                                // for each auto-renewing purchase.
                                if (isAutoRenewing){
                                    jsonObject.put("subsAvailable",true);

                                    // Rebuilt from each query's list, so it holds each ID once.
                                    subIDs.add(productId);

                                    SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "true");
                                    long purchaseTime = subJson.getLong("purchaseTime");
                                    SDKCallbackManager.getInstance().callbackToGame("startTime", "" + purchaseTime);
                                    subsAvailable = true;
                                }else{
                                    jsonObject.put("subsAvailable",false);
                                    // Removing the ID here also drops it if an earlier
                                    // auto-renewing purchase in this same list added it.
                                    subIDs.remove(productId);

                                    SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                                    SdkLogger.getInstance().logError(TAG,"No Subs");
                                    subsAvailable = !subIDs.isEmpty();
                                }
                                jsonArray.put(jsonObject);
                            }
                            // The array holds one entry per purchase, for example
                            // [{"productId":"vip_month","subsAvailable":true}].
                            SDKCallbackManager.getInstance().callbackToGame("subsAvailableArray", jsonArray.toString());
                        } catch (JSONException e) {
                            // The flag is reset, but subIDs keeps any IDs added before the parse
                            // error.
                            subsAvailable = false;
                            SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                            e.printStackTrace();
                        }

                    }
                }else{
                    // On a failed query subIDs is left unchanged, so subsAvailable(String) returns
                    // false only because the flag is false.
                    subsAvailable = false;
                    SdkLogger.getInstance().logError(TAG,"responseCode==" + code);
                    SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                }
            }
        });
    }

    /**
     * Runs two independent queries, in-app and subscription, from the configured ID arrays. Each
     * sends its own callback, productList or subList, and a missing or empty ID array skips that
     * query.
     */
    private void doQuery(ConfigurationModel.GooglePayModel payModel){
        String[] productIDs = payModel.getProductIDs();
        if (productIDs!=null && productIDs.length!=0){
            List<String> ids = Arrays.asList(productIDs);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(ids).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    if(skuDetailsList.isEmpty()){
                        return;
                    }

                    // Gson parses each SKU's original JSON into plain maps and lists, so the game
                    // receives an array of objects rather than an array of escaped strings; two
                    // SKUs give "[{...},{...}]".
                    Gson gson = new Gson();
                    ArrayList<Object> objects = new ArrayList<>();
                    for (SkuDetails details : skuDetailsList) {
                        objects.add(gson.fromJson(details.getOriginalJson(), Object.class));
                    }
                    String result = gson.toJson(objects);
                    SDKCallbackManager.getInstance().callbackToGame("productList", result);
                    SdkLogger.getInstance().logError(TAG,"doQuery==" + result);
                } else {
                    //未获取到productList
                    SdkLogger.getInstance().logError(TAG,"code != OK");
                }
            });
        }

        // This local array hides the subIDs field of the same name. The field is not touched here.
        String[] subIDs = payModel.getSubIDs();
        if (subIDs!=null && subIDs.length!=0){
            List<String> ids = Arrays.asList(subIDs);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(ids).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                // A null list returns before the failure log below, so that case leaves no trace.
                if(skuDetailsList == null){
                    return;
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if(skuDetailsList.isEmpty()){
                        return;
                    }

                    Gson gson = new Gson();
                    ArrayList<Object> objects = new ArrayList<>();
                    for (SkuDetails details : skuDetailsList) {
                        objects.add(gson.fromJson(details.getOriginalJson(), Object.class));
                    }
                    String subListJson = gson.toJson(objects);
                    SDKCallbackManager.getInstance().callbackToGame("subList", subListJson);
                    SdkLogger.getInstance().logError(TAG,"subListJson==" + subListJson);
                } else {
                     //未获取到subList
                    SdkLogger.getInstance().logError(TAG,"code==" + billingResult.getResponseCode()
                            + ", size==" + skuDetailsList.size());
                }
            });
        }
    }

    private void doQuery(String product){
        List<String> ids = new ArrayList<>();
        ids.add(product);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(ids).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> {
            int code = billingResult.getResponseCode();
            if(code == BillingClient.BillingResponseCode.OK && list!=null) {
                if (list.size() != 0) {
                    purchasing = true;

                    details = list.get(0);
                    SdkLogger.getInstance().logError(TAG,"inappJson==" + details.getOriginalJson());
                    //创建订单
                    String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                    // If no gaid preference is stored, the current value of orderId is used.
                    String gaid = PrefsHelper.getString(activity,"gaid",orderId);

                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .setObfuscatedAccountId(uid);

                    // The create URL carries the SKU data as query parameters: display price,
                    // price in micros, currency, title and type. The values are joined as plain
                    // strings.
                    String url = CoreSDK.getInstance().getBaseURL() + "/opay?action=create&uid="
                            + uid + "&gaid=" + gaid
                            + "&package=" + activity.getPackageName()
                            + "&product_id=" + details.getSku()
                            + "&order_type=" + details.getType()
                            + "&title=" + details.getTitle()
                            + "&price=" + details.getPrice()
                            + "&micros=" + details.getPriceAmountMicros()
                            + "&currency=" + details.getPriceCurrencyCode();

                    //创建订单，创建成功后调起支付
                    BackgroundExecutor.getInstance().getExecutor().execute(()
                            -> createOrder(url,builder));

                    // purchase_submit is reported as soon as order creation is queued, before the
                    // server answers.
                    reportEvent("purchase_submit","");
                } else {
                    SdkLogger.getInstance().logError(TAG,"size == 0");
                    SDKCallbackManager.getInstance().callbackToGame("paidError", product);
                }
            } else {
                SdkLogger.getInstance().logError(TAG,"code == " + code);
                SDKCallbackManager.getInstance().callbackToGame("paidError", product);
            }
        });
    }

    /**
     * Does the same as doQuery(String) for the SUBS type, but sends no purchase_submit event. A
     * failed query reports paidError with an empty string instead of the product ID.
     */
    private void doQueryAndSub(String json){
        try {
            JSONObject obj = new JSONObject(json);
            final String product = obj.getString("product");
            String scene = obj.getString("scene");
            purchaseScene = scene;

            List<String> ids = new ArrayList<>();
            ids.add(product);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(ids).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetails) -> {
                int resultCode = billingResult.getResponseCode();
                if (resultCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                    if (skuDetails.size() != 0) {
                        purchasing = true;

                        details = skuDetails.get(0);
                        SdkLogger.getInstance().logError(TAG,"subJson==" + details.getOriginalJson());

                        //创建订单
                        String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                        String gaid = PrefsHelper.getString(activity,"gaid",orderId);

                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                .setSkuDetails(details)
                                .setObfuscatedAccountId(uid);

                        String url = CoreSDK.getInstance().getBaseURL() + "/opay?action=create&uid="
                                + uid + "&gaid=" + gaid
                                + "&package=" + activity.getPackageName()
                                + "&product_id=" + details.getSku()
                                + "&order_type=" + details.getType()
                                + "&title=" + details.getTitle()
                                + "&price=" + details.getPrice()
                                + "&micros=" + details.getPriceAmountMicros()
                                + "&currency=" + details.getPriceCurrencyCode();

                        //创建订单，创建成功后调起支付
                        BackgroundExecutor.getInstance().getExecutor().execute(()
                                -> createOrder(url,builder));
                    } else {
                        //Product不存在或未开售
                        SDKCallbackManager.getInstance().callbackToGame("paidError", product);
                    }
                } else {
                    //查询失败
                    SdkLogger.getInstance().logError(TAG,"code != 0");
                    // Unlike the not-found branch above, this callback carries no product ID.
                    SDKCallbackManager.getInstance().callbackToGame("paidError", "");
                }
            });
        }catch (JSONException jsonException){
            jsonException.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", jsonException.getMessage());
        }
    }

    
    /**
     * This is the re-submit path for purchases found in history. Only PURCHASED items are sent,
     * and all of them go in one POST body. A purchase with no SKU, or with no account identifiers,
     * is skipped.
     */
    private void handlePurchase(List<Purchase> purchases){
        JSONArray infos = new JSONArray();
        // One gaid value is read for the whole batch and goes into the verify_list URL.
        String gaid = PrefsHelper.getString(activity,"gaid","0000");
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED){
                if(purchase.getSkus().isEmpty()){
                    continue;
                }

                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if(accountIdentifiers == null){
                    continue;
                }

                try{
                    // The profile ID carries the server order ID that createOrder set on the
                    // billing params, so an older purchase can still be matched to its order.
                    String orderId = accountIdentifiers.getObfuscatedProfileId();
                    String uid = accountIdentifiers.getObfuscatedAccountId();
                    String originalJson = purchase.getOriginalJson();
                    String product = purchase.getSkus().get(0);
                    SdkLogger.getInstance().logError(TAG,"handlePurchase==" + originalJson);

                    String token = purchase.getPurchaseToken();

                    JSONObject info = new JSONObject();
                    info.put("token",token);
                    info.put("product_id",product);
                    info.put("order_id",orderId);
                    info.put("uid",uid);

                    // A purchase is treated as a subscription when its original JSON text contains
                    // "autoRenewing". Any purchase without it is sent as inapp, acknowledged or
                    // not.
                    if(originalJson.contains("autoRenewing")){
                        //已确认订阅不处理
                        if(!purchase.isAcknowledged()){
                            info.put("order_type","subs");
                            infos.put(info);
                        }
                    }else{
                        info.put("order_type","inapp");
                        infos.put(info);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // When every purchase was skipped, no request is made.
        if(infos.length()!=0){
            String url = CoreSDK.getInstance().getBaseURL() + "/opay?action=verify_list&gaid="
                    + gaid + "&package=" + activity.getPackageName();
            final String json = infos.toString();
            BackgroundExecutor.getInstance().getExecutor().execute(()
                    -> verifyList(url,json));
        }
    }

    /**
     * This is the live purchase path. Each PURCHASED item gets its own verify request. As in
     * handlePurchase, an item with no SKU, or with no account identifiers, is skipped.
     */
    private void handlePayment(List<Purchase> purchases){
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED){
                if(purchase.getSkus().isEmpty()){
                    continue;
                }

                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if(accountIdentifiers == null){
                    continue;
                }

                try{
                    String orderId = accountIdentifiers.getObfuscatedProfileId();
                    // Here the fallback for a missing gaid preference is this purchase's own order
                    // ID.
                    String gaid = PrefsHelper.getString(activity,"gaid",orderId);
                    String uid = accountIdentifiers.getObfuscatedAccountId();
                    String originalJson = purchase.getOriginalJson();
                    String product = purchase.getSkus().get(0);
                    SdkLogger.getInstance().logError(TAG,"handlePayment==" + purchase.getOriginalJson());

                    String token = purchase.getPurchaseToken();

                    JSONObject info = new JSONObject();
                    info.put("token",token);
                    // The key is "product" here but "product_id" in handlePurchase. verifyOrder
                    // does not send this array to the server; it only passes it to the game as the
                    // paidSuccess payload, for example
                    // [{"token":"…","product":"gem_100","order_type":"inapp"}].
                    info.put("product",product);

                    if(originalJson.contains("autoRenewing")){
                        // An already acknowledged subscription is not verified again, so it leads
                        // to no callback from this path.
                        if(!purchase.isAcknowledged()){
                            info.put("order_type","subs");
                            JSONArray purchaseList = new JSONArray()
                                    .put(info);
                            String url = CoreSDK.getInstance().getBaseURL() + "/opay?action=verify&order_id="
                                    + orderId + "&uid="
                                    + uid + "&gaid=" + gaid
                                    + "&package=" + activity.getPackageName()
                                    + "&product_id=" + product
                                    + "&order_type=subs"
                                    + "&token=" + token;
                            BackgroundExecutor.getInstance().getExecutor().execute(()
                                    -> verifyOrder(url,purchaseList.toString()));
                        }
                    }else{
                        info.put("order_type","inapp");
                        JSONArray purchaseList = new JSONArray()
                                .put(info);
                        String url = CoreSDK.getInstance().getBaseURL() + "/opay?action=verify&order_id="
                                + orderId + "&uid="
                                + uid + "&gaid=" + gaid
                                + "&package=" + activity.getPackageName()
                                + "&product_id=" + product
                                + "&order_type=inapp"
                                + "&token=" + token;
                        BackgroundExecutor.getInstance().getExecutor().execute(()
                                -> verifyOrder(url,purchaseList.toString()));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a purchase event built from the last started product, not from the purchase being
     * reported. The price is in major units: 1,990,000 micros gives 1.99. An empty failCode leaves
     * out purchase_failtype.
     */
    private void reportEvent(String event,String failCode){
        if (details==null){
            return;
        }
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("purchase_id",details.getSku());
        properties.put("purchase_scene",purchaseScene);
        properties.put("purchase_type",details.getType());
        properties.put("purchase_currency_code",details.getPriceCurrencyCode());
        properties.put("purchase_price",details.getPriceAmountMicros() / 1000000d);
        if (!TextUtils.isEmpty(failCode)){
            properties.put("purchase_failtype",failCode);
        }
        AdEventTracker.getInstance().track(event,properties);
        GameAnalyticsTracker.getInstance().trackEvent(event,properties);
    }
    //endregion

    //region Web
    private void cancelOrder(String urlStr) {
        SdkLogger.getInstance().logError(TAG,"cancelOrder::" + urlStr);
        BufferedReader reader = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            InputStream is;
            // The body comes from the error stream on a non-200 status. Any failure while reading
            // it is caught and printed.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            SdkLogger.getInstance().logError(TAG,"cancelOrder::" + buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the background executor. It creates the server order and, on success, launches the
     * billing flow with the returned order ID attached. The listener set in init receives the
     * purchase outcome later.
     */
    private void createOrder(String urlStr,BillingFlowParams.Builder builder) {
        SdkLogger.getInstance().logError(TAG,"createOrder::" + urlStr);
        BufferedReader reader = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            InputStream is;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            // Only a 200 status with body code 200 and a "data" object opens the billing flow.
            // Another status or code, or an exception, is a paidError that ends the purchase. If
            // the 200 body has code 200 but no data, the game gets no callback and purchasing
            // stays true.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                JSONObject data = new JSONObject(result);
                int code = data.optInt("code");
                //200为获取成功
                if(code == 200){
                    JSONObject orderData = data.optJSONObject("data");
                    if(orderData!=null){
                        //创建支付
                        orderId = orderData.optString("order_id");
                        BillingFlowParams billingFlowParams = builder
                                .setObfuscatedProfileId(orderId)
                                .build();

                        // The billing library launches its flow from the main thread only.
                        MainThread.getMainHandler().post(() -> {
                            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                            int responseCode = billingResult.getResponseCode();

                            // The launch result is only logged here. The game learns the outcome
                            // through the listener.
                            SdkLogger.getInstance().logDebug(TAG,"orderId::" + orderId + ",result billingCode==" + responseCode);
                        });
                    }
                }else{
                    String message = data.optString("message");
                    // purchasing is cleared through a main-thread post, so it changes on the same
                    // thread as the listener's delayed reset. The paidError callback itself is
                    // sent from this background thread.
                    MainThread.getMainHandler().post(() -> purchasing = false);
                    SDKCallbackManager.getInstance().callbackToGame("paidError", message);
                }
            }else{
                MainThread.getMainHandler().post(() -> purchasing = false);
                SDKCallbackManager.getInstance().callbackToGame("paidError", result);
            }
            SdkLogger.getInstance().logError(TAG,"create order result = " + result);
        } catch (Exception e) {
            MainThread.getMainHandler().post(() -> purchasing = false);
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
            e.printStackTrace();

            // Exceptions also send a create_order_error event with the message, in addition to the
            // paidError above.
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("error_msg",e.getMessage());
            AdEventTracker.getInstance().track("create_order_error",properties);
        }finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Verifies one live purchase, with all of its data in the URL and no request body. Success
     * reports purchase_success, sends paidSuccess with verifyInfo, refreshes the subscriptions
     * without re-submitting and logs the purchase to the ad networks.
     */
    private void verifyOrder(String urlStr,String verifyInfo) {
        SdkLogger.getInstance().logError(TAG,"verifyOrder::" + urlStr);
        BufferedReader reader = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            InputStream is;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            SdkLogger.getInstance().logError(TAG,"verify order result = " + result);

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                JSONObject data = new JSONObject(result);
                // getInt, unlike optInt in the other responses, throws when "code" is missing. The
                // catch then tells the game paidError.
                int code = data.getInt("code");
                if(code!=200){
                    // Code 40009 is passed to the game as paidCancel, not paidError. Any other
                    // non-200 code sends paidError with the server's message.
                    if (code == 40009){
                        SDKCallbackManager.getInstance().callbackToGame("paidCancel","");
                    }else{
                        String message = data.optString("message");
                        SDKCallbackManager.getInstance().callbackToGame("paidError", message);
                    }
                }else{
                    JSONObject orderData = data.optJSONObject("data");
                    // A code-200 response without a data object sends no callback to the game.
                    if(orderData!=null){
                        String product = orderData.optString("product_id");

                        reportEvent("purchase_success","");
                        SDKCallbackManager.getInstance().callbackToGame("paidSuccess", verifyInfo);
                        getSubState(true);

                        // The product logged to the ad networks is the server's product_id, while
                        // reportEvent above uses the stored details.
                        logPurchaseSuccess(product);
                    }
                }
            }else{
                SDKCallbackManager.getInstance().callbackToGame("paidError", result);
            }
        } catch (Exception e) {
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
            SdkLogger.getInstance().logError(TAG,"verify order Exception = ");
            e.printStackTrace();

            HashMap<String, Object> properties = new HashMap<>();
            properties.put("error_msg",e.getMessage());
            AdEventTracker.getInstance().track("verify_order_error",properties);
        }finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * POSTs the batch built by handlePurchase as a JSON body. When the server returns code 200
     * with a data array, the array goes to the game as incompleteList and each entry is logged as
     * a purchase. Other results reach the game with no callback; they are only logged, and
     * exceptions send verify_list_error.
     */
    private void verifyList(String urlStr,String verifyList) {
        SdkLogger.getInstance().logError(TAG,"verifyList::" + urlStr);
        BufferedReader reader = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","application/json");

            outputStream = conn.getOutputStream();
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            outputStream.write(verifyList.getBytes());
            outputStream.flush();

            InputStream is;
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            SdkLogger.getInstance().logError(TAG,"verify list result = " + result);

            if(code == HttpURLConnection.HTTP_OK){
                JSONObject data = new JSONObject(result);
                int resultCode = data.optInt("code");
                if(resultCode == 200){
                    // For example, data [{"product_id":"gem_100"},{"product_id":"vip_month"}]
                    // leads to one incompleteList callback and two logPurchaseSuccess calls.
                    JSONArray incompleteList = data.optJSONArray("data");
                    if(incompleteList!=null){
                        SDKCallbackManager.getInstance().callbackToGame("incompleteList", incompleteList.toString());

                        for (int i=0;i<incompleteList.length();i++){
                            JSONObject jsonObject = incompleteList.getJSONObject(i);
                            String product = jsonObject.optString("product_id");
                            logPurchaseSuccess(product);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLogger.getInstance().logError(TAG,"verify list Exception = ");
            e.printStackTrace();

            HashMap<String, Object> properties = new HashMap<>();
            properties.put("error_msg",e.getMessage());
            AdEventTracker.getInstance().track("verify_list_error",properties);
        }finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(outputStream != null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //endregion

    //region Facebook
    private void logPurchaseSuccess(String productID) {
        if (logger == null){
            return;
        }
        List<String> ids = new ArrayList<>();
        ids.add(productID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(ids).setType(BillingClient.SkuType.INAPP);
        // Only the in-app type is queried. When this returns nothing, for example for a
        // subscription ID, the stored details of the last started product supply the values.
        mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> {
            int code = billingResult.getResponseCode();
            String price = "";
            String currency = "";
            String productName = "";
            int realPrice = 0;
            if(code == BillingClient.BillingResponseCode.OK && list!=null && list.size() != 0) {
                SkuDetails skuDetails = list.get(0);
                long priceAmountMicros = skuDetails.getPriceAmountMicros();
                // realPrice is in hundredths of the currency unit and price in whole units. For
                // example, 1,990,000 micros gives realPrice 199 and price "1.99".
                realPrice = (int) (priceAmountMicros / 10000L);
                price = Double.toString(priceAmountMicros / 1000000d);
                currency = skuDetails.getPriceCurrencyCode();
                productName = skuDetails.getTitle();
            }else{
                if (details!=null){
                    long priceAmountMicros = details.getPriceAmountMicros();
                    realPrice = (int) (priceAmountMicros / 10000L);
                    price = Double.toString(priceAmountMicros / 1000000d);
                    currency = details.getPriceCurrencyCode();
                    productName = details.getTitle();
                }
            }
            // An empty price or currency ends here, so no service logs the purchase, Adjust
            // included.
            if (TextUtils.isEmpty(price) || TextUtils.isEmpty(currency)) {
                return;
            }
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productID);
            // The amount is rebuilt from the price string, for example new BigDecimal("1.99"). The
            // currency code must be an ISO 4217 code for Currency.getInstance.
            logger.logPurchase(new BigDecimal(price),
                    Currency.getInstance(currency),
                    parameters);
            SdkLogger.getInstance().logError(TAG,"logPurchaseSuccess::" + price + "::" + currency);

            GameAnalytics.addBusinessEvent(currency, realPrice,productName,productID,purchaseScene);

            // Adjust is sent an event only when the configuration has an event token. Its revenue
            // is parsed from the same price string as the Facebook amount.
            String eventToken = ConfigurationModel.getConfig().getGooglePayModel()
                    .getEventToken();

            if (TextUtils.isEmpty(eventToken)) {
                return;
            }

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.setRevenue(Double.parseDouble(price), currency);
            Adjust.trackEvent(adjustEvent);
        });
    }
    //endregion
}
