/*
 * Stand-in for Google Play Billing's client. No Play Store here: it answers "unpaid" (no products,
 * no owned purchases, every purchase flow cancelled) unless a test sets products, owned purchases
 * or the next flow's payment. Like the real client, it answers on the main thread (posted).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = ProductType.INAPP;
        public static final String SUBS = ProductType.SUBS;
    }

    /** The store: in-app product id to formatted price. It sells no subscriptions. */
    public static final Map<String, String> products = new LinkedHashMap<>();
    /** Purchases owned and not consumed yet. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** Features this store's Play Store lacks, e.g. FeatureType.PRODUCT_DETAILS. */
    public static final Set<String> unsupportedFeatures = new HashSet<>();
    /** Product ids of the purchase flows launched, in order. */
    public static final List<String> launchedFlows = new ArrayList<>();
    /** Order id, token and signature the next purchase flow pays with; null: the user cancels. */
    public static String[] nextPayment;
    /** The client built last. */
    public static BillingClient last;

    public static void reset() {
        products.clear();
        owned.clear();
        unsupportedFeatures.clear();
        launchedFlows.clear();
        nextPayment = null;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, while the real client uses it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; the real builder's build() throws unless pending purchases were
         * enabled and a listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            last = new BillingClient(listener);
            return last;
        }
    }

    /** An ended client answers nothing more. */
    private void post(Runnable r) {
        main.post(() -> {
            if (!ended) r.run();
        });
    }

    private BillingResult state() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * Setup always succeeds here and onBillingServiceDisconnected is never called. The real client
     * can fail to set up, or lose the service later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(state());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        ended = true;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (ready && unsupportedFeatures.contains(feature)) {
            return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        }
        return state();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        post(() -> l.onQueryPurchasesResponse(state(), ProductType.INAPP.equals(params.type)
                ? new ArrayList<>(owned) : Collections.emptyList()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.products) {
                if (ProductType.INAPP.equals(product.type) && products.containsKey(product.id)) {
                    found.add(new ProductDetails(product.id, products.get(product.id)));
                }
            }
            BillingResult result = isFeatureSupported(FeatureType.PRODUCT_DETAILS);
            l.onProductDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK
                    ? found : Collections.emptyList());
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.skus) {
                if (ProductType.INAPP.equals(params.type) && products.containsKey(sku)) {
                    found.add(new SkuDetails(sku, products.get(sku)));
                }
            }
            l.onSkuDetailsResponse(state(), found);
        });
    }

    /** Pays with nextPayment (the purchase is then owned) or reports that the user cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || activity == null) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (!products.containsKey(params.productId)) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        launchedFlows.add(params.productId);
        String[] payment = nextPayment;
        nextPayment = null;
        post(() -> {
            if (payment == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            // Every paid purchase is PURCHASED at once, while the real flow can also deliver
            // PENDING purchases that complete later.
            Purchase purchase = new Purchase(params.productId, payment[0], payment[1], payment[2],
                    Purchase.PurchaseState.PURCHASED);
            owned.add(purchase);
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(state(), list);
        });
        return state();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        post(() -> {
            int code = BillingResponseCode.ITEM_NOT_OWNED;
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.token)) {
                    owned.remove(purchase);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
            l.onConsumeResponse(ready ? new BillingResult(code) : state(), params.token);
        });
    }
}
