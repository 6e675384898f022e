/*
 * Stand-in for the Google Play billing library's 1.x API (com.android.billingclient.api).
 * Google Play billing is not rebuilt here: this stand-in answers UNPAID (see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    private final String orderId;
    private final long purchaseTime;
    private final String purchaseToken;

    Purchase(String sku, String orderId, long purchaseTime, String purchaseToken) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always empty here, where the real Purchase returns the Play signature over the purchase
     * JSON.
     */
    public String getSignature() {
        return "";
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
