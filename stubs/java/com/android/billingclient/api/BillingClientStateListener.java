package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api), written from
 * StoreGoogleHelper: receives the outcome of BillingClient.startConnection.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
