/*
 * Stand-in for the Google Play billing library's 1.x API (com.android.billingclient.api).
 * Google Play billing is not rebuilt here: this stand-in answers UNPAID. startConnection
 * reports BILLING_UNAVAILABLE, queryPurchases has no purchases and no purchase flow completes.
 * Only test code may set ownedSkus; nothing in the app sets it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    /**
     * The test switch. null (the default) means no store: the client answers unpaid. A mutable
     * list (even empty) opens the stand-in store with these SKUs owned: startConnection reports OK,
     * querySkuDetailsAsync returns details for the asked SKUs, launchBillingFlow buys the SKU
     * (adding it here) and queryPurchases returns the SKUs listed here. Test code alone sets it.
     */
    public static List<String> ownedSkus = null;

    private static final Map<String, Long> purchaseTimes = new HashMap<>();

    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready && ownedSkus != null;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = ownedSkus != null;
        final int responseCode = ready ? BillingResponse.OK : BillingResponse.BILLING_UNAVAILABLE;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(responseCode);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int responseCode;
        final List<SkuDetails> skuDetailsList;
        if (isReady()) {
            responseCode = BillingResponse.OK;
            skuDetailsList = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                skuDetailsList.add(new SkuDetails(sku, "$0.99"));
            }
        } else {
            responseCode = BillingResponse.SERVICE_DISCONNECTED;
            skuDetailsList = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final String sku = params.getSku();
        final int responseCode;
        final List<Purchase> purchases;
        if (ownedSkus.contains(sku)) {
            responseCode = BillingResponse.ITEM_ALREADY_OWNED;
            purchases = null;
        } else {
            ownedSkus.add(sku);
            purchaseTimes.put(sku, System.currentTimeMillis());
            responseCode = BillingResponse.OK;
            purchases = new ArrayList<>();
            purchases.add(purchaseOf(sku));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(responseCode, purchases);
            }
        });
        return responseCode;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            for (String sku : ownedSkus) {
                purchases.add(purchaseOf(sku));
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int responseCode = BillingResponse.SERVICE_DISCONNECTED;
        if (isReady()) {
            responseCode = BillingResponse.ITEM_NOT_OWNED;
            for (String sku : ownedSkus) {
                if (purchaseOf(sku).getPurchaseToken().equals(purchaseToken)) {
                    ownedSkus.remove(sku);
                    purchaseTimes.remove(sku);
                    responseCode = BillingResponse.OK;
                    break;
                }
            }
        }
        final int code = responseCode;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static Purchase purchaseOf(String sku) {
        Long purchaseTime = purchaseTimes.get(sku);
        return new Purchase(sku, "stand-in-order." + sku, purchaseTime != null ? purchaseTime : 0L,
                "stand-in-token." + sku);
    }
}
