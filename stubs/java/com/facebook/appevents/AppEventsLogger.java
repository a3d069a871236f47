/*
 * Stand-in for the Facebook SDK's AppEventsLogger: nothing is sent; events and purchases are kept,
 * oldest first, for tests to read.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static final List<Pair<String, Bundle>> events = new ArrayList<>();
    public static final List<Pair<BigDecimal, Currency>> purchases = new ArrayList<>();

    /** As in the real SDK, a logger needs the SDK initialized first. */
    public static AppEventsLogger newLogger(Context context) {
        if (!FacebookSdk.isInitialized()) throw new FacebookException("The SDK has not been initialized");
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Kept in memory only; the real logger batches events and sends them to Facebook.
        events.add(Pair.create(eventName, parameters == null ? new Bundle() : new Bundle(parameters)));
    }

    /** A purchase without an amount or currency is dropped. */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        if (purchaseAmount != null && currency != null) purchases.add(Pair.create(purchaseAmount, currency));
    }
}
