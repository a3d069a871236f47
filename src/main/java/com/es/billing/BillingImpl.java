/*
 * Connects Google Play Billing to a Cocos2d-x native layer. It launches purchases, sends each
 * bought item for server verification through the native side, and consumes it once the native
 * side answers through verifyOver. Product details are cached in mSkuDetailsMap and fetched on
 * demand, either to start a purchase or to build per-tag lists of local prices. Every billing call
 * is wrapped in a Runnable and passed through executeServiceRequest, which runs it at once when
 * connected or connects first and runs it after a successful setup. Purchases go
 * onPurchasesUpdated, handlePurchase, verifyFromServer, verifyOver, consumeAsync, and mPurchases,
 * keyed by purchase token, links these steps. Every result reaches native code through queueEvent
 * on the GL surface view, so JNIBridge calls run on the GL thread.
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
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.es.analytis.HolaLog;
import com.es.billing.google.Security;
import com.es.utils.IOUtils;
import com.es.utils.JNIBridge;
import com.es.utils.LangUtils;
import com.es.utils.LogUtils;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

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

/**
 * Registered in the constructor as the client's PurchasesUpdatedListener, so results of purchase
 * flows and of inventory queries both end in onPurchasesUpdated.
 */
public class BillingImpl extends BillingBase implements PurchasesUpdatedListener {
    private static final String TAG                 = "BillingImpl";
    public static final  String MARKET              = "Google Play";

    /**
     * Keyed by purchase token and filled only by handlePurchase for PURCHASED items. Entries are
     * never removed, so each token is sent for verification at most once per instance. verifyOver
     * and the consume listener look purchases up here by token.
     */
    private final Map<String, Purchase>   mPurchases         = new HashMap<>();
    /**
     * Status from the most recent verifyOver, or -1 when the reply has none. The consume listener
     * reads this shared field when its queued event runs, not a value tied to its own token.
     */
    private int        currentStatus;
    /**
     * Cache from product id to details, filled by all three query methods and overwritten on
     * requery. buyProductWithId and checkIfHaveStored check it before they query.
     */
    Map<String, ProductDetails> mSkuDetailsMap  = new HashMap<>();
    /**
     * Maps a caller tag to a map from product id to formatted price. checkIfHaveStored creates the
     * entry, querySkuDetailsAsyncWithTag adds the missing prices, and parseLocaleToJson reads it.
     */
    Map<String, Map<String,String>> mLocalePrice  = new HashMap<>();
    /**
     * Set asynchronously by the constructor's review request and stays null until that request
     * succeeds; rateus returns false while it is null.
     */
    private ReviewInfo reviewInfo;
    private ReviewManager reviewManager;

    // Result code of the last BillingClient.startConnection
    private             int      mBillingClientResponseCode = -1;


    /**
     * Activity used to launch the billing flow
     */
    private final Activity mActivity;
    /**
     * Used for the package name in verification data and to build the BillingImplOlder
     * replacement.
     */
    private Context mContext;

    /**
     * True if billing service is connected now.
     */
    private boolean mIsServiceConnected;

    /**
     * Set to null only by destroy, and only when the client was ready.
     */
    private BillingClient mBillingClient;

    // Tokens already scheduled for consumption
    private Set<String> mTokensToBeConsumed;

    // Payload of the current purchase, sent as the user id on verification.
    private String mPayload;

    /**
     * The client is built with the activity from Cocos2dxHelper, not with the context argument.
     * Pending purchases are enabled, but handlePurchase acts only on the PURCHASED state.
     */
    public BillingImpl(final Context context) {
        Log.d(TAG, "Creating Billing client.");
        mContext = context;
        mActivity = Cocos2dxHelper.getActivity();

        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        Log.d(TAG, "Starting setup.");

        //on start listen handle previous purchases
        startServiceConnection(() -> {
            Log.d(TAG, "Setup successful. Querying inventory.");
            queryPurchases();
        });


        // Review info is requested up front so that rateus can launch the flow without waiting. A
        // failure is only logged and leaves reviewInfo null.
        try {
            reviewManager = ReviewManagerFactory.create(Cocos2dxHelper.getActivity());
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    reviewInfo = task.getResult();
                } else {
                    Exception e = task.getException();
                    Log.e(TAG, e.getMessage(), e);
                }
            });
        } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }

    // Checks support for subscriptions.
    public boolean areSubscriptionsSupported() {
        // The check is synchronous, and every non-OK code, not only FEATURE_NOT_SUPPORTED, is
        // treated as unsupported.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Hands restored purchases to onPurchasesUpdated, so they take the same handlePurchase path as
     * new ones. The null check covers a client cleared by destroy before the async reply arrives.
     */
    final void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");
        onPurchasesUpdated(result, purchases);
    }

    @Override
    public void queryPurchases() {
        // Issues two independent async queries, one for INAPP and one for SUBS. Each reply reaches
        // onQueryPurchasesFinished separately. time is captured once, so both elapsed times are
        // measured from the same start.
        Runnable queryToExecute = () -> {
            long time = System.currentTimeMillis();

            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    new PurchasesResponseListener() {
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                                    + "ms");
                            // A failed inventory query is only logged. Unlike onPurchasesUpdated,
                            // it sends no failure event to native code.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.w(TAG, "queryPurchases()(in-app) got an error response code: " + billingResult.getResponseCode());
                                return;
                            }

                            onQueryPurchasesFinished(billingResult, purchases);
                        }
                    });

            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported()) {
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                Log.i(TAG, "Querying subscriptions elapsed time: "
                                        + (System.currentTimeMillis() - time) + "ms");
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.w(TAG, "queryPurchases()(subs) got an error response code: " + billingResult.getResponseCode());
                                    return;
                                }

                                onQueryPurchasesFinished(billingResult, purchases);
                            }
                        });
            } else {
                Log.i(TAG, "Skipped subscription purchases query since they are not supported");
            }
        };
        executeServiceRequest(queryToExecute);
    }
    /**
     * Only fills the cache. There is no caller callback, and a non-OK reply leaves the cache
     * unchanged.
     */
    public void querySkuDetailsAsync( List<String> consumableList,
                                            String productType) {
        Runnable queryToExecute = () -> {

            // Builds one Product per id, all with the same productType.
            List<QueryProductDetailsParams.Product> list = new ArrayList<>();
            for (String productId : consumableList) {
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build();

                list.add(product);
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(list)
                            .build();


            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                return;
                            }
                            for (ProductDetails item : productDetailsList) {
                                mSkuDetailsMap.put(item.getProductId(), item);
                            }
                        }
                    });
        };
        executeServiceRequest(queryToExecute);
    }
    /**
     * Used by buyProductWithId on a cache miss. It caches each returned product and launches a
     * purchase flow for it, which is one flow for the single-id list buyProductWithId passes. A
     * non-OK reply, or an id Play does not return, launches nothing and tells native code nothing.
     */
    public void querySkuDetailsAsyncSingle( List<String> consumableList,
                                            String productType) {
        Runnable queryToExecute = () -> {

            List<QueryProductDetailsParams.Product> list = new ArrayList<>();
            for (String productId : consumableList) {
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build();

                list.add(product);
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(list)
                            .build();


            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                return;
                            }
                            for (ProductDetails item : productDetailsList) {
                                mSkuDetailsMap.put(item.getProductId(), item);
                                initiatePurchaseFlow(item);
                            }
                        }
                    });
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * Fetches prices for the ids checkIfHaveStored did not find in the cache. It adds them to the
     * tag's map, which checkIfHaveStored must already have put into mLocalePrice. Prices come from
     * getOneTimePurchaseOfferDetails, which matches the INAPP type its only caller passes.
     */
    private void querySkuDetailsAsyncWithTag( List<String> consumableList,
                                             String productType, final String tag) {
        Runnable queryToExecute = () -> {

            List<QueryProductDetailsParams.Product> list = new ArrayList<>();
            for (String productId : consumableList) {
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build();

                list.add(product);
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(list)
                            .build();


            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                return;
                            }

                            // The map is the same object checkIfHaveStored stored, so prices found
                            // in the cache earlier and prices fetched now end up together.
                            Map<String,String> map = mLocalePrice.get(tag);
                            for (ProductDetails item : productDetailsList) {
                                mSkuDetailsMap.put(item.getProductId(), item);
                                map.put(item.getProductId(), item.getOneTimePurchaseOfferDetails().getFormattedPrice());
                            }
                            // Sends the whole map for the tag, cached and fetched prices alike.
                            // Ids missing from Play's reply are simply absent from the JSON.
                            parseLocaleToJson(tag);
                        }
                    });
        };
        executeServiceRequest(queryToExecute);
    }

    @Override
    public void buyProductWithId(Activity activity, String skuId, String payload) {
        // The payload is kept for the whole instance and sent later as userid for every purchase
        // that handlePurchase verifies, including restored ones.
        mPayload = payload;
        // On a cache hit the flow starts directly. On a miss, querySkuDetailsAsyncSingle fetches
        // the details and starts the flow from its callback.
        if (mSkuDetailsMap.containsKey(skuId)) {
            initiatePurchaseFlow(mSkuDetailsMap.get(skuId));
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);
        querySkuDetailsAsyncSingle(skuList, BillingClient.ProductType.INAPP);

    }
    public void initiatePurchaseFlow(final ProductDetails skuDetails) {
        // Builds the flow for one product with no offer token. The outcome arrives through
        // onPurchasesUpdated.
        Runnable purchaseFlowRequest = () -> {
            List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
            params.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(skuDetails)
                            .build()
            );
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(params)
                    .build();
            mBillingClient.launchBillingFlow(mActivity, flowParams);
        };
        executeServiceRequest(purchaseFlowRequest);
    }


    /**
     * Handler to billing updates
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // On OK every returned purchase goes to handlePurchase. On any other code, native code
        // gets a failure with an empty product id, because no purchase is there to name.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> JNIBridge.nativePurchaseFailed(""));
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " +
                    billingResult.getResponseCode());
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> JNIBridge.nativePurchaseFailed(""));
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Non-PURCHASED items, such as pending ones, are skipped here without being recorded or
        // reported.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        String purchaseToken = purchase.getPurchaseToken();
        // Deduplicates by token, so a purchase seen through both the purchase flow and
        // queryPurchases is verified once. The check itself is made outside the lock.
        if (!mPurchases.containsKey(purchaseToken)) {
            synchronized (mPurchases) {
                mPurchases.put(purchaseToken, purchase);
            }


            String newOrderId = purchase.getOrderId();
            // When Play gives an empty order id, one is derived as the md5 of purchase time joined
            // with developer payload. For example, time 123 and payload "p" hash the string
            // "123p".
            if (newOrderId.isEmpty()) {
                newOrderId = IOUtils.md5(purchase.getPurchaseTime() + purchase.getDeveloperPayload());
                Log.d(TAG, "newOrderId" + newOrderId);
            }

            // mPayload is whatever the latest buyProductWithId stored, or null if none was made,
            // so restored purchases carry that value as userid.
            verifyFromServer(
                    purchase.getOriginalJson(),
                    purchase.getSignature(),
                    mPayload,
                    newOrderId,
                    purchaseToken);

        } else {
            Log.i(TAG, "purchase contains purchase for purchaseToken:" + purchaseToken);
        }
    }

    @Override
    public void verifyFromServer(String originalJson, String signature, String userId, String orderId) {
        verifyFromServer(originalJson, signature, userId, orderId, LangUtils.parseJsonObject(originalJson).optString("purchaseToken"));
        BillingManager.getInstance().db().deleteOrder(orderId);
    }

    public void verifyFromServer(String originalJson, String signature, String userId, String orderId, String purchaseToken) {
        // Builds a JSON object with data, signature, payments holding a millisecond timestamp
        // under secret, orderId, packagename, purchaseToken and an optional userid.
        JSONStringer payData = new JSONStringer();
        try {
            payData.object()
                    .key("data").value(originalJson)
                    .key("signature").value(signature);
            JSONStringer secretData = new JSONStringer();
            secretData.object();
            secretData.key("secret").value(System.currentTimeMillis());
            secretData.endObject();
            payData.key("payments").value(secretData);

            payData.key("orderId").value(orderId);
            payData.key("packagename").value(mContext.getPackageName());
            payData.key("purchaseToken").value(purchaseToken);
            // userid is left out entirely when null rather than written as a JSON null.
            if(userId != null)
                payData.key("userid").value(userId);
            payData.endObject();

            String data = payData.toString();
            // The request goes to native code on the GL thread. Its answer comes back through
            // verifyOver, which finds the purchase again by purchaseToken.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> JNIBridge.nativeVerifyOrder(data, "PURCHASE_VERIFYORDER_NEW"));
        } catch (JSONException e) {
            LogUtils.e(e,"Failed to construct Purchase Object");
        }

        // Runs even when building the JSON failed, so the report is sent in both cases.
        HolaLog.getInstance().logReport(userId, originalJson, signature);
    }

    @Override
    public void verifyOver(String jsonData) {
        JSONObject json = LangUtils.parseJsonObject(jsonData);
        Log.d(TAG, json.toString());
        currentStatus = json.optInt("status", -1);
        String purchaseToken = json.optString("purchaseToken");
        Purchase purchase = mPurchases.get(purchaseToken);
        Log.d(TAG, "verifyOver finished: " + purchaseToken + "\n" + purchase);
        if (purchase != null) {
            consumeAsync(purchase.getPurchaseToken());
        }
    }

    /**
     * The set is created on first use. A token is added once and never removed, so repeated
     * verifyOver calls for the same purchase consume it only once.
     */
    public void consumeAsync(String purchaseToken) {

        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = (billingResult, purchaseToken1) -> {
            Log.d(TAG, "Consumption finished. Purchase: " + purchaseToken1 + "\nresult: " + billingResult.getResponseCode());

            Purchase purchase = mPurchases.get(purchaseToken1);
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> {
                String product = purchase.getSkus().get(0);
                // a negative verification status counts as a failed purchase
                if (currentStatus < 0) {
                    JNIBridge.nativePurchaseFailed(product);
                    return;
                }

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    JNIBridge.nativePurchaseSuccess(product);
                } else {
                    JNIBridge.nativePurchaseFailed(product);
                }
            });

            Log.d(TAG, "End consumption flow.");
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = () -> {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            // Calling consumeAsync and passing our own onConsumeListener object. The result of
            // the operation will be processed in the listener.
            mBillingClient.consumeAsync(consumeParams, onConsumeListener);
        };
        // Consumption goes through the same connect-if-needed path as every other request.
        executeServiceRequest(consumeRequest);
    }


    /**
     * Start a connection to the billing client
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // When setup is OK, checks PRODUCT_DETAILS support. If it is missing, the class swaps
        // itself for BillingImplOlder on the GL thread and returns without marking itself
        // connected, running the pending request or saving the response code. On a non-OK setup
        // the pending request is dropped and only the code is saved.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " +
                        billingResult.getResponseCode());

                // If we failed with BILLING_UNAVAILABLE/DEVELOPER_ERROR we will not reconnect.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Any code other than FEATURE_NOT_SUPPORTED counts as supported.
                    boolean productDetailsSupported = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                            .getResponseCode() != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;

                    Log.d(TAG, "Product Details Support: " + productDetailsSupported);
                    if (!productDetailsSupported) {
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> BillingManager.getInstance()
                                .replaceBilling(new BillingImplOlder(mContext)));
                        return;
                    }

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
                // Clearing the flag makes the next executeServiceRequest call reconnect before it
                // runs.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Execute the received request if connected or connect to billing service and execute it then.
     *
     * @param runnable The request
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            // Runs synchronously on the caller's thread when already connected. Otherwise the
            // request runs later from onBillingSetupFinished.
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }


    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     *
     * @param signedData signed data in JSON format
     * @param signature  signature
     * @return true if purchase verified successfully
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase("BASE64_PUBLIC_KEY_PLACEHOLDER", signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Returns -1 until the first setup finishes, and afterwards the last setup's code.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }



    /**
     * Ends the connection and clears the client only if it is ready. Async callbacks that arrive
     * later see a null client only in onQueryPurchasesFinished.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void getLocalePrice(String tag, String[] ids) {
        // Answers asynchronously: the prices always reach native code through
        // nativeHandleLocalePrice for the same tag.
        checkIfHaveStored(tag, ids);
    }

    /**
     * Splits ids into cached ones, priced at once, and missing ones to query. For example, with
     * ids a and b where only a is cached, the map gets a's price, b is queried, and the JSON sent
     * later holds both. A new map replaces any earlier one for the same tag.
     */
    private void checkIfHaveStored(String tag, String[] ids) {
        Map<String,String> map = new HashMap<>();
        List<String> newList = new ArrayList<>();
        for(String id : ids) {
            if (mSkuDetailsMap.containsKey(id)) {
                map.put(id, mSkuDetailsMap.get(id).getOneTimePurchaseOfferDetails().getFormattedPrice());
                continue;
            }

            newList.add(id);
        }

        mLocalePrice.put(tag, map);
        // When every id was cached, the reply is sent immediately with no billing call.
        if (newList.isEmpty()) {
            parseLocaleToJson(tag);
            return;
        }

        querySkuDetailsAsyncWithTag(newList, BillingClient.ProductType.INAPP, tag);
    }

    /**
     * Writes a flat JSON object from id to formatted price. Key order follows the HashMap, so it
     * is unspecified.
     */
    final void parseLocaleToJson(String tag) {
        Map<String,String> map = mLocalePrice.get(tag);
        JSONStringer builder = new JSONStringer();

        try {
            builder.object();
            Set<String> keys = map.keySet();

            for (String key : keys) {
                builder.key(key).value(map.get(key));
            }
            builder.endObject();

            String data = builder.toString();
            Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> {
                JNIBridge.nativeHandleLocalePrice(tag, data);
            });
        } catch (final JSONException e) {
            LogUtils.e(e, "Failed to construct Purchase Object");
        }
    }

    @Override
    public boolean rateus() {
        if (reviewManager == null || reviewInfo == null) {
            return false;
        }
        try {
            reviewManager.launchReviewFlow(Cocos2dxHelper.getActivity(), reviewInfo).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.e(TAG, "success");
                } else {
                    Exception e = task.getException();
                    Log.e(TAG, e.getMessage(), e);
                }
            });
        } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

}
