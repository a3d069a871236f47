/*
 * Defines the calls made on a store implementation: starting a purchase, taking the server's
 * verification result, resuming a stored unverified purchase, querying purchases and prices,
 * launching a review and shutting down. Only onActivityResult and onDestroy have bodies here;
 * every other call must be supplied by the subclass.
 */
package com.es.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * The store implementation BillingManager drives (BillingImpl, or BillingImplOlder when the store
 * has no product details). onDestroy ends the implementation through its destroy().
 */
public abstract class BillingBase {
    /**
     * Activity results are forwarded to every implementation. Play Billing reports through its
     * own listener, so the default ignores them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract void buyProductWithId(Activity activity, String productId, String payload);

    /**
     * Takes the game server's verification result, {"status": n, "purchaseToken": "..."}.
     */
    public abstract void verifyOver(String jsonData);

    /**
     * Takes over a stored purchase that still waits for verification.
     */
    public abstract void verifyFromServer(String purchaseData, String signature, String userId, String orderId);

    public abstract void queryPurchases();

    public abstract void getLocalePrice(String tag, String[] ids);

    /**
     * Returns true when the review flow was launched.
     */
    public abstract boolean rateus();

    /**
     * Ends the store connection.
     */
    public abstract void destroy();

    /**
     * Only calls destroy, so a subclass that overrides onDestroy must call super or destroy
     * itself, or the store connection stays open.
     */
    public void onDestroy() {
        destroy();
    }
}
