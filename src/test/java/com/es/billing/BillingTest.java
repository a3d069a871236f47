/*
 * Drives billing end to end through the game's JNIBridge entry points. Each test puts products, a
 * next payment or owned purchases into BillingClient's static state, starts billing for user u1,
 * calls buy, price or verification entry points, and then reads what reached the native side
 * through NativeCalls. The order that matters is: start, idle so the main-thread connection
 * completes, act, idle again so posted callbacks run, then inspect. Verification is a round trip:
 * a purchase produces a nativeVerifyOrder JSON, and the test answers with verifyOver to settle
 * success or failure.
 */
package com.es.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.es.utils.IOUtils;
import com.es.utils.JNIBridge;
import com.google.android.play.core.review.ReviewManager;
import com.ralmedor.bingo.AppTest;

import java.util.Collections;

import org.cocos2dx.cpp.NativeCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class BillingTest extends AppTest {
    /**
     * A verification reply that accepts token tok1. Status 0 means success, but the reply only has
     * an effect when a purchase with that token is waiting, as
     * rejectedVerificationFailsAndUnknownTokenIsIgnored shows.
     */
    private static final String OK_TOK1 = "{\"status\":0,\"purchaseToken\":\"tok1\"}";

    @After
    public void clearStore() {
        // BillingClient keeps its products, payments, owned purchases and launched flows in static
        // fields, so without this reset one test's purchases would carry into the next.
        BillingClient.reset();
    }

    /** As the game does after launch; the store connects on the main thread. */
    private void startBilling() {
        // Initialising alone does not leave the client connected; the idle() below lets the
        // connection posted to the main thread finish, and every later buy or price call relies on
        // that.
        JNIBridge.initBillingMgr("u1");
        idle();
    }

    private static JSONObject lastVerifyOrder() throws Exception {
        // Argument 0 is the order JSON and argument 1 the request kind, which is
        // PURCHASE_VERIFYORDER_NEW for every verification these tests trigger.
        String[] call = NativeCalls.last("nativeVerifyOrder");
        assertEquals("PURCHASE_VERIFYORDER_NEW", call[1]);
        return new JSONObject(call[0]);
    }

    @Test
    public void paidPurchaseIsVerifiedThenConsumedOnce() throws Exception {
        BillingClient.products.put("coins", "$0.99");
        // The orderId, purchaseToken and signature the next completed payment gets; the order JSON
        // must echo each of them under its own key.
        BillingClient.nextPayment = new String[]{"GPA.1", "tok1", "sig1"};
        startBilling();
        JNIBridge.buyProductWithId("coins", "player7");
        idle();

        JSONObject order = lastVerifyOrder();
        // data holds the purchase's own JSON, so the product id is read from inside it rather than
        // from the order's top level.
        assertEquals("coins", new JSONObject(order.getString("data")).getString("productId"));
        assertEquals("sig1", order.getString("signature"));
        assertEquals("GPA.1", order.getString("orderId"));
        assertEquals(activity.getPackageName(), order.getString("packagename"));
        assertEquals("tok1", order.getString("purchaseToken"));
        assertEquals("player7", order.getString("userid"));

        // The same acceptance arrives twice, yet success is reported once and the purchase
        // consumed once, so the second reply finds no waiting tok1 and does nothing.
        JNIBridge.verifyOver(OK_TOK1);
        JNIBridge.verifyOver(OK_TOK1);
        idle();
        assertArrayEquals(new String[]{"coins"}, NativeCalls.last("nativePurchaseSuccess"));
        assertEquals(1, NativeCalls.count("nativePurchaseSuccess"));
        // An empty owned list shows the purchase was consumed and can be bought again.
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void unknownProductLaunchesNothingAndCancelledFlowFails() {
        BillingClient.products.put("coins", "$0.99");
        startBilling();
        // gems is not among the store's products, so no flow is launched and no failure is
        // reported either; the request is dropped without any callback.
        JNIBridge.buyProductWithId("gems", "player7");
        idle();
        assertTrue(BillingClient.launchedFlows.isEmpty());
        assertNull(NativeCalls.last("nativePurchaseFailed"));

        // coins exists but no payment is set up, so the flow launches and ends unpaid; the failure
        // is reported with an empty argument rather than the product id.
        JNIBridge.buyProductWithId("coins", "player7");
        idle();
        assertEquals(Collections.singletonList("coins"), BillingClient.launchedFlows);
        assertArrayEquals(new String[]{""}, NativeCalls.last("nativePurchaseFailed"));
    }

    @Test
    public void rejectedVerificationFailsAndUnknownTokenIsIgnored() {
        BillingClient.products.put("coins", "$0.99");
        BillingClient.nextPayment = new String[]{"GPA.1", "tok1", "sig1"};
        startBilling();
        JNIBridge.buyProductWithId("coins", "player7");
        idle();
        // A success for a token no purchase is waiting on is ignored, so neither success nor
        // failure reaches the native side.
        JNIBridge.verifyOver("{\"status\":0,\"purchaseToken\":\"other\"}");
        idle();
        assertNull(NativeCalls.last("nativePurchaseFailed"));

        // A non-zero status for the waiting token fails the purchase and reports its product id,
        // with no success.
        JNIBridge.verifyOver("{\"status\":-1,\"purchaseToken\":\"tok1\"}");
        idle();
        assertArrayEquals(new String[]{"coins"}, NativeCalls.last("nativePurchaseFailed"));
        assertNull(NativeCalls.last("nativePurchaseSuccess"));
    }

    @Test
    public void ownedPurchasesAreVerifiedOnResumeOnce() throws Exception {
        startBilling();
        // Only this PURCHASED entry qualifies for verification; the PENDING gems purchase below
        // must be skipped.
        Purchase owned = new Purchase("coins", "", "tok1", "sig1", Purchase.PurchaseState.PURCHASED);
        BillingClient.owned.add(owned);
        BillingClient.owned.add(new Purchase("gems", "GPA.2", "tok2", "sig2", Purchase.PurchaseState.PENDING));
        // Each resume queries owned purchases, so two pause/resume cycles see tok1 twice, yet it
        // must be sent for verification only once.
        controller.pause().resume();
        idle();
        controller.pause().resume();
        idle();

        assertEquals(1, NativeCalls.count("nativeVerifyOrder"));
        JSONObject order = lastVerifyOrder();
        assertEquals("tok1", order.getString("purchaseToken"));
        // The owned purchase has a blank order id, so the order id sent is the md5 of its purchase
        // time written as a decimal string.
        assertEquals(IOUtils.md5(owned.getPurchaseTime() + ""), order.getString("orderId"));
        // A purchase found on resume has no buyer, so userid is left out of the order rather than
        // sent empty.
        assertFalse(order.has("userid"));
    }

    @Test
    public void localePricesComeFromStoreThenCache() throws Exception {
        BillingClient.products.put("coins", "$0.99");
        BillingClient.products.put("gems", "$4.99");
        startBilling();
        // none is unknown to the store and is left out, so two prices come back keyed by product
        // id, with the caller's tag shop as the first argument.
        JNIBridge.getLocalePrice("shop", new String[]{"coins", "gems", "none"});
        idle();
        String[] call = NativeCalls.last("nativeHandleLocalePrice");
        assertEquals("shop", call[0]);
        JSONObject prices = new JSONObject(call[1]);
        assertEquals(2, prices.length());
        assertEquals("$4.99", prices.getString("gems"));

        // With the store cleared, the second lookup can only be answered from the prices cached by
        // the first, and it still carries its own tag bar.
        BillingClient.products.clear();
        JNIBridge.getLocalePrice("bar", new String[]{"coins"});
        idle();
        assertArrayEquals(new String[]{"bar", "{\"coins\":\"$0.99\"}"}, NativeCalls.last("nativeHandleLocalePrice"));
    }

    @Test
    public void storedUnverifiedPurchaseIsResubmittedOnceForItsUser() throws Exception {
        startBilling();
        // Two rows for different users are written straight into the unverified_purchase table, as
        // if their verification had never finished.
        BillingDataBase store = BillingManager.getInstance().db();
        SQLiteDatabase db = store.getWritableDatabase();
        for (String user : new String[]{"u1", "u2"}) {
            ContentValues row = new ContentValues();
            row.put("orderId", "GPA." + user);
            row.put("userId", user);
            row.put("purchaseData", "{\"purchaseToken\":\"tok" + user + "\"}");
            row.put("signature", "sig");
            db.insert("unverified_purchase", null, row);
        }
        // Returns true because u1 has a stored row, and resubmits it: orderId and userid come from
        // the row, and the token is read out of its purchaseData JSON.
        assertTrue(JNIBridge.checkUnverifiedPurchase("u1"));
        idle();
        JSONObject order = lastVerifyOrder();
        assertEquals("GPA.u1", order.getString("orderId"));
        assertEquals("toku1", order.getString("purchaseToken"));
        assertEquals("u1", order.getString("userid"));
        // No row belongs to a blank user id, so nothing is resubmitted; u2's row is still stored
        // afterwards, so resubmitting one user's purchase leaves other users' rows alone.
        assertFalse(JNIBridge.checkUnverifiedPurchase(""));
        assertEquals("GPA.u2", store.getUnVerifiedPurchase("u2").get(0).orderId);
    }

    @Test
    public void rateUsLaunchesReviewOnceInfoArrived() {
        JNIBridge.initBillingMgr("u1");
        // Right after init the review information has not arrived, so rate-us returns false; once
        // the main thread has run, it launches the review flow on the activity and returns true.
        assertFalse(JNIBridge.nativeRateus());
        idle();
        assertTrue(JNIBridge.nativeRateus());
        assertSame(activity, ReviewManager.launched.get(ReviewManager.launched.size() - 1));
    }

    @Test
    public void olderPlayStoreTakesOverBuyAndPrices() throws Exception {
        // With PRODUCT_DETAILS unsupported, the client created at init never becomes ready, yet
        // buying, verifying and price lookup must all still succeed.
        BillingClient.unsupportedFeatures.add(BillingClient.FeatureType.PRODUCT_DETAILS);
        BillingClient.products.put("coins", "$0.99");
        BillingClient.nextPayment = new String[]{"GPA.1", "tok1", "sig1"};
        JNIBridge.initBillingMgr("u1");
        // Captured before idle(), because later clients replace BillingClient.last.
        BillingClient first = BillingClient.last;
        idle();
        assertFalse(first.isReady());

        JNIBridge.buyProductWithId("coins", "player7");
        idle();
        assertEquals("GPA.1", lastVerifyOrder().getString("orderId"));
        JNIBridge.verifyOver(OK_TOK1);
        // No idle between verifyOver and this lookup: the single idle below runs both callbacks.
        JNIBridge.getLocalePrice("shop", new String[]{"coins"});
        idle();
        assertArrayEquals(new String[]{"coins"}, NativeCalls.last("nativePurchaseSuccess"));
        assertArrayEquals(new String[]{"shop", "{\"coins\":\"$0.99\"}"}, NativeCalls.last("nativeHandleLocalePrice"));
    }

    @Test
    public void destroyEndsConnectionAndClosesStore() {
        startBilling();
        BillingClient client = BillingClient.last;
        SQLiteDatabase db = BillingManager.getInstance().db().getWritableDatabase();
        assertTrue(client.isReady());
        // Destroying the activity must end the store connection, close the database and drop the
        // manager's handle to it, so db() returns null afterwards.
        controller.pause().stop().destroy();
        assertFalse(client.isReady());
        assertFalse(db.isOpen());
        assertNull(BillingManager.getInstance().db());
    }
}
