package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's purchase flow parameters (com.android.billingclient.api),
 * written from StoreGoogleHelper: the product to buy and, for a plan change, the old sku and its
 * purchase token.
 */
public class BillingFlowParams {

    private final SkuDetails skuDetails;
    private final String oldSku;
    private final String oldSkuPurchaseToken;

    private BillingFlowParams(SkuDetails skuDetails, String oldSku, String oldSkuPurchaseToken) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
        this.oldSkuPurchaseToken = oldSkuPurchaseToken;
    }

    public String getSku() {
        return skuDetails.getSku();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private String oldSku;
        private String oldSkuPurchaseToken;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            this.oldSku = oldSku;
            this.oldSkuPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, oldSku, oldSkuPurchaseToken);
        }
    }
}
