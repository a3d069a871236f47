/*
 * Connects to Google Play Billing and drives in-app purchases for a Cocos2d-x game. Purchases
 * reported by Play, whether from a new purchase flow or from a query of owned items, are recorded
 * by purchase token and sent as JSON to native code for server verification. The native side's
 * verdict arrives through verifyOver, which starts consumption, and the consume result produces
 * the final success or failure callback. Every Play request goes through executeServiceRequest,
 * which reconnects first when needed. Product details are cached by SKU and reused for purchases
 * and for per-locale price tables sent to native code, and the Play in-app review flow is prepared
 * and launched here too.
 */
package com.es.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.es.analytis.HolaLog;
import com.es.billing.google.Security;
import com.es.utils.IOUtils;
import com.es.utils.JNIBridge;
import com.es.utils.LangUtils;
import com.es.utils.LogUtils;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BillingImplOlder extends BillingBase implements PurchasesUpdatedListener {

    public static final String MARKET = "Google Play";
    private static final String TAG = "BillingImplOlder";

    /**
     * Purchases already handled, keyed by purchase token; used to skip repeat reports of the same
     * token and to find the purchase again when verification and consumption results come back.
     */
    private final Map<String, com.android.billingclient.api.Purchase> mPurchases = new HashMap<>();

    /**
     * Response code returned by the BillingClient.
     */
    private int mBillingClientResponseCode = -1;

    private boolean mIsServiceConnected;
    /**
     * Tokens for which consumption has been requested; created on first use and never cleared in
     * this class, so each token is consumed at most once per instance.
     */
    private Set<String> mTokensToBeConsumed;
    private Context mContext;

    /**
     * Status from the latest verification result; the consume listener reports failure when it is
     * negative, and because it is a single field, the most recent verifyOver call decides the
     * outcome for any consumption that finishes afterwards.
     */
    private int currentStatus;
    private BillingClient mBillingClient;
    private final Activity mActivity;

    /**
     * Payload from the latest buyProductWithId call, later sent as the user id in the verification
     * request for whatever purchase Play reports next.
     */
    private String mPayload;

    /**
     * Product details cached by SKU, filled by every successful details query and reused so a
     * repeat purchase or price request skips the query.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * Per-locale map of SKU to formatted price, built by checkIfHaveStored and completed by
     * querySkuDetailsAsyncWithTag before it is sent to native code.
     */
    private Map<String, Map<String, String>> mLocalePrice = new HashMap<>();

    private ReviewManager reviewManager;
    /**
     * Set only when the review request made in the constructor succeeds; rateus refuses to launch
     * until then.
     */
    private ReviewInfo reviewInfo;

    public BillingImplOlder(Context context) {
        Log.d(TAG, "Creating Billing client.");
        mContext = context;
        mActivity = Cocos2dxHelper.getActivity();
        // Pending purchases are enabled and this object is the purchases listener, so results of
        // new purchase flows arrive in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases()
                .setListener(this).build();
        Log.d(TAG, "Starting setup.");

        // Owned purchases are queried once the first connection succeeds, which also picks up
        // purchases that are still unconsumed.
        startServiceConnection(() -> {
            Log.d(TAG, "Setup successful. Querying inventory.");
            queryPurchases();
        });

        try {
            reviewManager = ReviewManagerFactory.create(Cocos2dxHelper.getActivity());
            // The review info is requested ahead of time because launching the review flow needs
            // it; failures are only logged and leave reviewInfo null.
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task1 -> {
                if (task1.isSuccessful()) {
                    reviewInfo = task1.getResult();
                } else {
                    Exception e = task1.getException();
                    Log.e(TAG, e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Handle a result from queryPurchases()
     */
    final void onQueryPurchasesFinished(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        // Handle the returned list of purchases

        onPurchasesUpdated(result, purchases);
    }

    /**
     * Start a refresh of in-app and subscription purchases from Google Play.
     */

    @Override
    public void queryPurchases() {
        // Runs the in-app and subscription queries back to back and times both from one shared
        // start time; each OK result goes through onQueryPurchasesFinished into the same handling
        // as a new purchase, where already-known tokens are skipped.
        executeServiceRequest(() -> {
            long time = System.currentTimeMillis();
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.SkuType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
                            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                                    + "ms");
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.w(TAG, "queryPurchases()(in-app) got an error response code: " +
                                        billingResult.getResponseCode());
                                return;
                            }
                            onQueryPurchasesFinished(billingResult, list);
                        }
                    });

            // Subscriptions are queried only when the feature check returns OK.
            if (areSubscriptionsSupported()) {
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.SkuType.SUBS)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
                                Log.i(TAG, "Querying subscriptions elapsed time: "
                                        + (System.currentTimeMillis() - time) + "ms");
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.w(TAG, "queryPurchases()(subs) got an error response code: " +
                                            billingResult.getResponseCode());
                                    return;
                                }
                                onQueryPurchasesFinished(billingResult, list);
                            }
                        });
            } else {
                Log.i(TAG, "Skipped subscription purchases query since they are not supported");
            }

        });
    }

    /**
     * Fills the SKU cache only; a failed query is dropped without any callback.
     */
    public void querySkuDetailsAsync(List<String> skusList, final String type) {
        executeServiceRequest(() -> {
            final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            mBillingClient.querySkuDetailsAsync(params.setSkusList(skusList).setType(type).build(),
                    (result, skuDetailsList) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            }
                        }
                    });
        });
    }

    public void querySkuDetailsAsyncSingle(List<String> skusList, final String type) {
        executeServiceRequest(() -> {
            final SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skusList)
                    .setType(type).build();
            mBillingClient.querySkuDetailsAsync(params,
                    (result, skuDetailsList) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                // Each returned SKU is cached and its purchase flow launched at
                                // once, which is how buyProductWithId completes for a product not
                                // yet cached.
                                initiatePurchaseFlow(skuDetails);
                            }
                        }
                    });
        });
    }

    private void querySkuDetailsAsyncWithTag(List<String> skusList, final String type,
                                             final String locale) {
        executeServiceRequest(() -> {
            final SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skusList)
                    .setType(type).build();
            mBillingClient.querySkuDetailsAsync(params,
                    (result, skuDetailsList) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // This map was put in place by checkIfHaveStored before the query, so
                            // new prices join the cached ones and the whole table for the locale
                            // is sent once.
                            Map<String, String> eachMap = mLocalePrice.get(locale);
                            for (SkuDetails skuDetails : skuDetailsList) {
                                mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                eachMap.put(skuDetails.getSku(), skuDetails.getPrice());
                            }
                            parseLocaleToJson(locale);
                        }
                    });
        });
    }

    @Override
    public void buyProductWithId(Activity activity, String productId, String payload) {
        // The payload is stored before either branch so it is available when Play reports the
        // purchase later.
        mPayload = payload;
        // Example: a cached SKU launches the flow directly; an unknown one is first looked up as
        // an in-app product and launched from the query callback, so nothing happens if that
        // lookup fails.
        if (mSkuDetailsMap.containsKey(productId)) {
            initiatePurchaseFlow(mSkuDetailsMap.get(productId));
        } else {
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            querySkuDetailsAsyncSingle(skuList, BillingClient.SkuType.INAPP);
        }
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        executeServiceRequest(() -> {
            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        // OK results hand each purchase to handlePurchase; a cancellation and any other code both
        // report failure to native code on the GL thread with an empty product id.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> JNIBridge.nativePurchaseFailed(""));
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> JNIBridge.nativePurchaseFailed(""));
        }
    }

    private void handlePurchase(com.android.billingclient.api.Purchase purchase) {
        // Only completed purchases continue; pending or other states are left untouched.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String purchaseToken = purchase.getPurchaseToken();
            // A token already recorded is skipped, so a purchase reported by both the update
            // listener and a purchases query is verified only once.
            if (!mPurchases.containsKey(purchaseToken)) {
                synchronized (mPurchases) {
                    mPurchases.put(purchaseToken, purchase);
                }
                String newOrderId = purchase.getOrderId();
                // Without an order id, one is derived from the MD5 of the purchase time followed
                // by the developer payload, e.g. time 1000 and payload abc hash the string
                // 1000abc.
                if (newOrderId.isEmpty()) {
                    newOrderId = IOUtils.md5(purchase.getPurchaseTime() + purchase.getDeveloperPayload());
                    Log.d(TAG,  "newOrderId" + newOrderId);
                }
                // mPayload, the payload of the latest buy request, is passed as the user id.
                verifyFromServer(purchase.getOriginalJson(), purchase.getSignature(), mPayload,
                        newOrderId, purchaseToken);
            } else {
                Log.i(TAG, "purchase contains purchase for purchaseToken:" + purchaseToken);
            }
        }
    }

    @Override
    public void verifyFromServer(String purchaseData, String signature, String userId, String orderId) {
        // The four-argument overload, used by BillingManager.checkUnverifiedPurchase, sends the
        // stored purchase for verification again and deletes the stored order.
        verifyFromServer(purchaseData, signature, userId, orderId, LangUtils.parseJsonObject(purchaseData).optString("purchaseToken"));
        BillingManager.getInstance().db().deleteOrder(orderId);
    }

    /**
     * Builds the verification request as a JSON object with the raw purchase data, its signature,
     * a payments entry holding the output of a second stringer with a secret set to the current
     * time in milliseconds, the order id, package name, purchase token and, when given, the user
     * id, then hands it to native code on the GL thread tagged PURCHASE_VERIFYORDER_NEW.
     */
    public void verifyFromServer(String purchaseData, String signature, String userId, String orderId, String purchaseToken) {
        JSONStringer jsonStrStringer = new JSONStringer();
        try {
            jsonStrStringer.object()
                    .key("data").value(purchaseData)
                    .key("signature").value(signature);

            JSONStringer payReqStringer = new JSONStringer();
            payReqStringer.object();
            payReqStringer.key("secret").value(System.currentTimeMillis());
            payReqStringer.endObject();

            jsonStrStringer.key("payments").value(payReqStringer);
            jsonStrStringer.key("orderId").value(orderId);
            jsonStrStringer.key("packagename").value(mContext.getPackageName());
            jsonStrStringer.key("purchaseToken").value(purchaseToken);
            // A null user id leaves the userid key out entirely.
            if (userId != null) {
                jsonStrStringer.key("userid").value(userId);
            }
            jsonStrStringer.endObject();

            final String data = jsonStrStringer.toString();
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> JNIBridge.nativeVerifyOrder(data, "PURCHASE_VERIFYORDER_NEW"));
        } catch (JSONException e) {
            LogUtils.e(e, "Failed to construct Purchase Object");
        }

        // The report is sent even when building the JSON failed.
        HolaLog.getInstance().logReport(userId, purchaseData, signature);
    }

    /**
     * Handles the verification result and consumes the verified purchase.
     */
    @Override
    public void verifyOver(String jsonData) {
        // The result is read for status and purchaseToken; a missing status reads as 0 and so does
        // not count as a failure later.
        JSONObject jsonObject = LangUtils.parseJsonObject(jsonData);
        Log.d(TAG, jsonObject.toString());
        currentStatus = jsonObject.optInt("status");
        String token = jsonObject.optString("purchaseToken");

        // Only tokens recorded by handlePurchase in this instance are consumed; an unknown token
        // is ignored.
        com.android.billingclient.api.Purchase purchase = mPurchases.get(token);
        Log.d(TAG, "verifyOver finished: " + token + "\n" + purchase);
        if (purchase != null) {
            consumeAsync(purchase.getPurchaseToken());
        }
    }

    public void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // Marking the token before the request is sent means a second call made before consumption
        // finishes is also ignored.
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = (result, purchaseToken1) -> {
            Log.d(TAG, "Consumption finished. Purchase: " + purchaseToken1 + "\n" +
                    "result: " + result.getResponseCode());
            com.android.billingclient.api.Purchase purchase = mPurchases.get(purchaseToken1);
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> {
                // The first SKU of the purchase is the product id reported to native code.
                String productId = purchase.getSkus().get(0);
                // A negative verification status reports failure even if consumption succeeded;
                // otherwise the consume result decides, e.g. status 0 with OK gives success and
                // status 0 with any other code gives failure.
                if (currentStatus < 0) {
                    JNIBridge.nativePurchaseFailed(productId);
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    JNIBridge.nativePurchaseSuccess(productId);
                } else {
                    JNIBridge.nativePurchaseFailed(productId);
                }
            });
            Log.d(TAG, "End consumption flow.");
        };

        executeServiceRequest(() -> {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            mBillingClient.consumeAsync(consumeParams, onConsumeListener);
        });
    }

    /**
     * On an OK setup the client is marked connected and the pending request runs; on any other
     * code the request is dropped, and the response code is saved either way.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Setup failed. Response code: ");
                // Clearing the flag makes the next executeServiceRequest reconnect before running
                // its request.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Runs a request at once when connected, otherwise from the setup callback of a fresh
     * connection, so nothing runs if that setup fails; requests issued while a connection is still
     * starting each start their own connection.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service is not connected, reconnect and run the request once set up.
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     *
     * @param signedData signed data
     * @param signature  signed data signature
     * @return true if signature belongs to its signature data
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase("YOUR_BASE64_PUBLIC_KEY", signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Holds -1 until the first setup finishes, then the latest setup response code.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }


    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The client is released only when it is ready; once it is null, onQueryPurchasesFinished
        // ignores later results.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void getLocalePrice(String locale, String[] list) {
        checkIfHaveStored(locale, list);
    }


    /**
     * Splits the SKUs into those whose price is already cached and those needing a query. Example:
     * a list of a and b with only a cached gives the map {a: price of a} and queries b, then sends
     * both prices when the query returns; with both cached the table is sent at once.
     */
    private void checkIfHaveStored(String locale, String[] list) {
        Map<String, String> locationMap = new HashMap<>();
        List<String> needsUpdate = new ArrayList<>();

        for (String item : list) {
            if (mSkuDetailsMap.containsKey(item)) {
                locationMap.put(item, mSkuDetailsMap.get(item).getPrice());
            } else {
                needsUpdate.add(item);
            }

        }
        // The map is stored before any query so the callback can add to it; a new call for the
        // same locale replaces it.
        mLocalePrice.put(locale, locationMap);

        if (needsUpdate.isEmpty()) {
            parseLocaleToJson(locale);
        } else {
            querySkuDetailsAsyncWithTag(needsUpdate, BillingClient.SkuType.INAPP, locale);
        }
    }

    /**
     * Serializes the locale's SKU-to-price map as a flat JSON object and passes it with the locale
     * to native code on the GL thread.
     */
    private void parseLocaleToJson(String locale) {
        Map<String, String> itemMap = mLocalePrice.get(locale);
        JSONStringer jsonStrStringer = new JSONStringer();
        try {
            jsonStrStringer.object();

            for (String itemId : itemMap.keySet()) {
                jsonStrStringer.key(itemId).value(itemMap.get(itemId));
            }
            jsonStrStringer.endObject();
            final String data = jsonStrStringer.toString();
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() ->
                    JNIBridge.nativeHandleLocalePrice(locale, data));
        } catch (JSONException e) {
            LogUtils.e(e, "Failed to construct Purchase Object");
        }
    }

    @Override
    public boolean rateus() {
        // Returns false until the review info requested in the constructor has arrived.
        if (reviewManager == null || reviewInfo == null) {
            return false;
        }
        try {
            Task<Void> flow = reviewManager.launchReviewFlow(Cocos2dxHelper.getActivity(), reviewInfo);
            flow.addOnCompleteListener(task1 -> {
                if (task1.isSuccessful()) {
                    Log.e(TAG, "success");
                } else {
                    Exception e = task1.getException();
                    Log.e(TAG, e.getMessage(), e);
                }
            });
            // True means the flow was launched, not that a review was given.
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }
}
