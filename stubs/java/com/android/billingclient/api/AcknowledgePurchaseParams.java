package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's acknowledgement parameters (com.android.billingclient.api),
 * written from StoreGoogleHelper: the purchase token to acknowledge.
 */
public class AcknowledgePurchaseParams {

    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // Play Billing's build() throws IllegalArgumentException when no purchase token was
            // set; this stub builds anyway.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
