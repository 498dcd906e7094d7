package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's history record (com.android.billingclient.api), written from
 * StoreGoogleHelper. Only made by BillingClient from a test's setTestPurchase.
 */
public class PurchaseHistoryRecord {

    private final String sku;
    private final String purchaseToken;

    PurchaseHistoryRecord(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always empty here, whereas Play Billing reads it from the record's JSON.
     */
    public String getDeveloperPayload() {
        return "";
    }
}
