/*
 * Stand-in for Adjust's attribution of an install.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    /**
     * Adjust's attribution also has tracker fields, absent here.
     */
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public Double costAmount;
    public String costCurrency;

    @Override
    public String toString() {
        return "network " + network + " campaign " + campaign + " adgroup " + adgroup + " creative " + creative
                + " cost " + costAmount + " " + costCurrency;
    }
}
