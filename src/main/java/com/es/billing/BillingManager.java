/*
 * Process-wide entry point that picks the store implementation at runtime and forwards purchase,
 * verification, query, pricing and review calls to it. getInstance creates the single instance and
 * reads the market name from the static MARKET field of com.es.billing.BillingImpl. init then
 * builds the billing object through that class's Context constructor, along with the purchase
 * database. Until init succeeds each forwarding method does nothing or returns false, and
 * onDestroy drops both objects.
 */
package com.es.billing;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.es.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BillingManager {
    public static final String MARKET_GOOGLE = "Google Play";
    public static final String MARKET_HUAWEI = "Huawei";
    public static final String MARKET_AMAZON = "Amazon";


    private static BillingManager instance;

    private BillingBase billing = null;
    /**
     * Forwards activity results to the current billing object and always reports them as handled.
     */
    PreferenceManager.OnActivityResultListener resultListener = (requestCode, resultCode, data) -> {
        if (billing != null) {
            billing.onActivityResult(requestCode, resultCode, data);
        }
        return true;
    };

    private BillingDataBase billingDb = null;

    /**
     * Stays empty when reflection fails, so every market check returns false.
     */
    private String _Market = "";

    /**
     * Last non-empty user id given to checkUnverifiedPurchase, kept for later calls that pass
     * none.
     */
    private String _userId = null;

    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
            instance.initMarket();
        }
        return instance;
    }

    public String getMarket() {
        return _Market;
    }

    public void initMarket() {
        try {
            // The implementation class is loaded by name, so whichever class carries that name
            // decides the market; a Huawei market also gets its static init called.
            Class<?> clazz = Class.forName("com.es.billing.BillingImpl");
            Field field = clazz.getField("MARKET");
            _Market = (String) field.get(null);
            if (isHuawei()) {
                Method method = clazz.getMethod("init");
                method.invoke(null);
            }
        } catch (Exception e) {
            LogUtils.e(e, "");
        }
    }

    public boolean isGoogle() {
        return _Market.equals(MARKET_GOOGLE);
    }

    public boolean isAmazon() {
        return _Market.equals(MARKET_AMAZON);
    }

    public boolean isHuawei() {
        return _Market.equals(MARKET_HUAWEI);
    }

    public void init(Context context) {
        if (billingDb == null) {
            billingDb = new BillingDataBase(context);
        }

        if (billing == null) {
            // Any reflection failure is logged and leaves billing null.
            try {
                Class<?> clsBilling = Class.forName("com.es.billing.BillingImpl");
                Constructor<?> ctor = clsBilling.getConstructor(Context.class);
                billing = (BillingBase) ctor.newInstance(context);
            } catch (Exception e) {
                LogUtils.e(e, "");
            }
        }
    }

    public void replaceBilling(BillingBase _billing) {
        if (_billing == null) {
            return;
        }
        // The old implementation is destroyed before the new one takes its place; a null
        // replacement is ignored.
        if (billing != null) {
            billing.onDestroy();
            billing = null;
        }
        billing = _billing;
    }

    public BillingDataBase db() {
        return billingDb;
    }

    public void buyItem(Activity activity, String itemSku, String itemOrderId) {
        if (billing != null) {
            billing.buyProductWithId(activity, itemSku, itemOrderId);
        }
    }

    public void verifyOver(String jsonData) {
        if (billing != null) {
            billing.verifyOver(jsonData);
        }
    }

    public PreferenceManager.OnActivityResultListener getResultListener() {
        return this.resultListener;
    }

    public boolean checkUnverifiedPurchase(String userId) {
        if (userId != null && userId.length() > 0) {
            _userId = userId;
        }
        if (_userId == null || billing == null || billingDb == null) {
            return false;
        }

        // Only the first stored record with purchase data is sent again per call, and the method
        // returns true once one is sent.
        ArrayList<BillingDataBase.BillingRecord> records = billingDb.getUnVerifiedPurchase(_userId);
        if (records != null && records.size() != 0) {
            for (BillingDataBase.BillingRecord record : records) {
                if (record.purchaseData != null) {
                    billing.verifyFromServer(record.purchaseData, record.signature,
                            _userId, record.orderId);
                    return true;
                }
            }
        }
        return false;
    }

    public void queryPurchases() {
        if (billing != null) {
            billing.queryPurchases();
        }
    }

    public void onDestroy() {
        if (billing != null) {
            billing.onDestroy();
            billing = null;
        }
        if (billingDb != null) {
            billingDb.close();
            billingDb = null;
        }
    }

    public void getLocalePrice(String locale, String[] list) {
        // Locale prices are requested only on the Google market.
        if (billing != null && isGoogle()) {
            billing.getLocalePrice(locale, list);
        }
    }

    public boolean rateus() {
        if (billing != null) {
            return billing.rateus();
        }
        return false;
    }
}
