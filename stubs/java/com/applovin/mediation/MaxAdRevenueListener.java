/*
 * Stand-in for AppLovin MAX's ad revenue callback.
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
