/*
 * Stand-in for the Google Play billing library's 1.x API (com.android.billingclient.api).
 * Google Play billing is not rebuilt here: this stand-in answers UNPAID (see BillingClient).
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    private SkuDetails skuDetails;

    public String getSku() {
        return skuDetails != null ? skuDetails.getSku() : null;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.skuDetails = skuDetails;
            return params;
        }
    }
}
