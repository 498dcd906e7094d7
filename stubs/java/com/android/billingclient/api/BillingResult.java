package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's result (com.android.billingclient.api), written from
 * StoreGoogleHelper: a response code (BillingClient.BillingResponseCode) and a debug message.
 */
public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    /**
     * Play Billing makes results through BillingResult.newBuilder(); this stub has only this
     * package-private constructor.
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
