/*
 * Stand-in for Facebook's app events logger: each purchase is logged and kept in purchases.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    /** Each purchase as "amount currency content-id". */
    public static final List<String> purchases = new CopyOnWriteArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Null parameters throw here; Facebook's logger accepts them.
     */
    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        String purchase = amount + " " + currency + " " + parameters.getString(AppEventsConstants.EVENT_PARAM_CONTENT_ID);
        purchases.add(purchase);
        Log.i("FacebookStandIn", "logPurchase " + purchase);
    }
}
