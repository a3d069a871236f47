/*
 * Stand-in for an AppLovin MAX ad. The stand-in's ads come from no network and earn nothing, so
 * the network fields are null and the revenue is 0.
 */
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final String placement;

    public MaxAd(String adUnitId, String placement) {
        this.adUnitId = adUnitId;
        this.placement = placement;
    }

    /**
     * Always returns the fixed string REWARDED; the real MaxAd.getFormat returns a MaxAdFormat
     * object.
     */
    public String getFormat() {
        return "REWARDED";
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    public String getNetworkName() {
        return null;
    }

    public String getNetworkPlacement() {
        return null;
    }

    public String getCreativeId() {
        return null;
    }

    public Object getWaterfall() {
        return null;
    }

    public double getRevenue() {
        return 0;
    }
}
