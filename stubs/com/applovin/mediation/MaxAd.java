/*
 * Stand-in for AppLovin MAX's filled ad: what the ad network's fill carries.
 */
package com.applovin.mediation;

public class MaxAd {
    private static int creatives;
    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;
    private final String creativeId = "creative-" + (++creatives);

    public MaxAd(String adUnitId, MaxAdFormat format, double revenue) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getRevenue() {
        return revenue;
    }

    /**
     * A fixed name in this stub; MAX reports the network that filled the ad.
     */
    public String getNetworkName() {
        return "StandInNetwork";
    }

    public String getNetworkPlacement() {
        return adUnitId + "-placement";
    }

    public String getPlacement() {
        return null;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }
}
