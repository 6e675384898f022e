/*
 * Stand-in for the Google Play billing library's 1.x API (com.android.billingclient.api).
 * Google Play billing is not rebuilt here: this stand-in answers UNPAID (see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
