package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client (com.android.billingclient.api), written from
 * StoreGoogleHelper. It answers as a store where nothing was bought: it connects, supports
 * subscriptions, lists a plain SkuDetails for each queried sku (title = sku, price "1.00" for the
 * first, "2.00" for the second, ...), holds no purchases and no history, and a launched purchase
 * flow ends with USER_CANCELED. It never buys anything by itself: only a test's call to
 * setTestPurchase puts a purchase in the store, after which queryPurchases and
 * queryPurchaseHistoryAsync report it, and so does a purchase flow for that sku, until
 * resetTestPurchase. Callbacks run at once on the main thread, or are posted to it from any other
 * thread.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    private static String testSku;
    private static String testToken;
    private static boolean testAcknowledged;

    /**
     * Test hook: the store now holds one purchased, unacknowledged subscription of this sku.
     */
    public static synchronized void setTestPurchase(String sku, String purchaseToken) {
        testSku = sku;
        testToken = purchaseToken;
        testAcknowledged = false;
    }

    /**
     * Test hook: the store holds nothing again.
     */
    public static synchronized void resetTestPurchase() {
        testSku = null;
        testToken = null;
        testAcknowledged = false;
    }

    private static synchronized List<Purchase> purchases() {
        List<Purchase> list = new ArrayList<>();
        if (testToken != null) {
            list.add(new Purchase(testSku, testToken, testAcknowledged));
        }
        return list;
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Play Billing's build() throws IllegalArgumentException when enablePendingPurchases() was
         * not called or no listener was set. This stub builds in every case, and the context
         * passed to newBuilder is ignored.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always reports OK and never calls onBillingServiceDisconnected, unlike a real connection
        // to the store.
        onMain(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public BillingResult isFeatureSupported(String feature) {
        // Answers OK for any feature name, whereas Play Billing reports what the device's store
        // actually supports.
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            list.add(new SkuDetails(sku, sku, (list.size() + 1) + ".00"));
        }
        onMain(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    /**
     * Shows nothing. Reports the test purchase through the PurchasesUpdatedListener when one is
     * set for the flow's sku, otherwise USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> list = purchases();
        list.removeIf(p -> !p.getSku().equals(params.getSku()));
        onMain(() -> {
            if (list.isEmpty()) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "canceled"), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), list);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        synchronized (BillingClient.class) {
            if (testToken != null && testToken.equals(params.getPurchaseToken())) {
                testAcknowledged = true;
            }
        }
        onMain(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases());
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> list = new ArrayList<>();
        for (Purchase p : purchases()) {
            list.add(new PurchaseHistoryRecord(p.getSku(), p.getPurchaseToken()));
        }
        onMain(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }
}
