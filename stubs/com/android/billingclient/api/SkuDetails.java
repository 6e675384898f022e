/*
 * Stand-in for the Google Play billing library's 1.x API (com.android.billingclient.api).
 * Google Play billing is not rebuilt here: this stand-in answers UNPAID (see BillingClient).
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
