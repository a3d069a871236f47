/*
 * Stand-in for Play Billing's purchase: the fields a store order carries. The original JSON is
 * built from them.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final String signature;
    private final int purchaseState;
    /**
     * Set when this object is made, while the real Purchase reads purchaseTime from the order
     * JSON.
     */
    private final long purchaseTime = System.currentTimeMillis();

    /**
     * The real Purchase is built from the order JSON and its signature instead.
     */
    public Purchase(String sku, String orderId, String purchaseToken, String signature, int purchaseState) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.purchaseState = purchaseState;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("purchaseTime", purchaseTime).put("purchaseState", purchaseState)
                    .put("purchaseToken", purchaseToken).put("developerPayload", getDeveloperPayload())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** The app attaches no payload to its flows. */
    public String getDeveloperPayload() {
        return "";
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
