package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's product details (com.android.billingclient.api), written from
 * StoreGoogleHelper: a sku with a title and a price text.
 */
public class SkuDetails {

    private final String sku;
    private final String title;
    private final String price;

    SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
