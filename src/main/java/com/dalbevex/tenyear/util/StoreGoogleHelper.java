/*
 * Sells and restores three subscription plans through Google Play Billing, using one shared
 * instance whose BillingClient sends every purchase update to onPurchasesUpdated. Callers connect
 * first. Then queryProducts fills products, which the plan getters and buyVipPlanBySku read. A
 * purchase first asks the server for the last valid Google purchase, then launches the billing
 * flow, possibly replacing that old subscription. When Play reports purchases, each unacknowledged
 * one is verified with the server and then acknowledged, one at a time. Restoring sends the
 * purchase history to the server, and results reach the user through LocalMessageCenter messages.
 */
package com.dalbevex.tenyear.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreGoogleHelper extends StoreHelper implements PurchasesUpdatedListener {

    /**
     * Built eagerly when the class loads, so DiaryApplication.getContext() must already return a
     * context the first time this class is touched.
     */
    private static StoreGoogleHelper instance = new StoreGoogleHelper();

    public static StoreGoogleHelper getInstance() {
        return instance;
    }

    private StoreGoogleHelper() {
        // enablePendingPurchases lets Play deliver PENDING purchases, which handlePurchase reports
        // as pending without a server check; setListener(this) routes every purchase update to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(DiaryApplication.getContext()).enablePendingPurchases().setListener(this).build();
    }

    private BillingClient billingClient;
    /**
     * True only between a successful setup and a disconnect; a failed setup leaves it as it was.
     */
    private boolean connected = false;


    @Override
    public void connect(final StoreConnectListener listener) {

        // When already connected, the listener hears of success at once, synchronously, and no new
        // connection is started.
        if (connected) {
            if (listener != null)
                listener.onBillingSetupFinished();
            return;
        }
        // Each call made while not connected starts a new connection attempt, and its callbacks
        // reach only the listener passed to that call.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (listener != null)
                        listener.onBillingSetupFinished();
                } else {
                    // A setup failure is logged to the server event log with both the response
                    // code and the debug message, but the listener receives only the debug
                    // message.
                    RijiCloudConnect.getInstance().getClient().eventLog(String.format(Locale.getDefault(),"onBillingSetupFinished %d. %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    if (listener != null)
                        listener.onBillingSetupError(billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next connect call start a fresh connection instead
                // of reporting success.
                connected = false;
                if (listener != null)
                    listener.onBillingServiceDisconnected();
            }
        });
    }


    /**
     * Replaced only by a successful queryProducts; until then the plan getters return empty maps
     * and getSkuDetails returns null.
     */
    protected List<SkuDetails> products = new ArrayList<>();

    @Override
    public void queryProducts(final StoreQueryProductsListener listener) {

        // All three plan SKUs are requested in one query, as subscriptions.
        List<String> skuList = new ArrayList<> ();

        skuList.add(SKU_VIP_PLAN1);
        skuList.add(SKU_VIP_PLAN2);
        skuList.add(SKU_VIP_PLAN3);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        // listener is called without a null check, so callers must pass one; on success the
        // previous list is replaced whole rather than merged.
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            skuDetailsList != null) {
                        products.clear();
                        products.addAll(skuDetailsList);
                        listener.onQueryFinished();
                    } else {
                        RijiCloudConnect.getInstance().getClient().eventLog(String.format(Locale.getDefault(),
                                "querySkuDetailsAsync %d. %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                        listener.onQueryError(billingResult.getDebugMessage());
                    }
                });
    }


    @Override
    public String getPriceDesc(Context context, String price) {
        // The resource string needs one format placeholder, which receives the price text from the
        // plan map.
        return String.format(Locale.getDefault(), context.getString(R.string.str_auto_reneal_price), price);
    }

    @Override
    public String getAutoRenewalPriceDesc(Context context, String price) {
        return String.format(Locale.getDefault(), context.getString(R.string.auto_renewal_month_desc_simple) , price);
    }


    @Override
    public Map<String, String> getProductVipPlan1() {

        // Returns an empty map when products has no plan 1 entry, for example before queryProducts
        // succeeds; otherwise title, price and product come from Play and storage is the fixed 5G
        // label.
        Map<String, String> data = new HashMap<>();

        for (SkuDetails p : products) {
            if (SKU_VIP_PLAN1.equals(p.getSku())) {
                data.put("title", p.getTitle());
                data.put("price", p.getPrice());
                data.put("product", p.getSku());
                data.put("storage", "5G");
                break;
            }
        }
        return data;
    }

    @Override
    public Map<String, String> getProductVipPlan2() {

        // Same lookup as plan 1, keyed on SKU_VIP_PLAN2, with a 50G storage label.
        Map<String, String> data = new HashMap<>();

        for (SkuDetails p : products) {
            if (SKU_VIP_PLAN2.equals(p.getSku())) {
                data.put("title", p.getTitle());
                data.put("price", p.getPrice());
                data.put("product", p.getSku());
                data.put("storage", "50G");
                break;
            }
        }
        return data;
    }

    @Override
    public Map<String, String> getProductVipPlan3() {

        // Same lookup as plan 1, keyed on SKU_VIP_PLAN3, with a 200G storage label.
        Map<String, String> data = new HashMap<>();

        for (SkuDetails p : products) {
            if (SKU_VIP_PLAN3.equals(p.getSku())) {
                data.put("title", p.getTitle());
                data.put("price", p.getPrice());
                data.put("product", p.getSku());
                data.put("storage", "200G");
                break;
            }
        }
        return data;
    }


    @Override
    public void buyProduct(final Map<String, String> map, final Activity activity, final Handler mHandler) {

        // The empty request asks the server for the user's last valid Google purchase; if the
        // response is null, both old values stay null and a plain new subscription is bought, and
        // a missing key gives an empty string, which buyVipPlanBySku treats like null.
        JSONObject data = new JSONObject();
        RijiCloudConnect.getInstance().getClient().post("last_valid_google_purchase", data, (JSONObject response, String error) -> {

            // The billing flow is started on mHandler's thread rather than inside the server
            // callback.
            mHandler.post(() -> {

                String oldSku = null;
                String oldSkuToken = null;

                if (response != null) {
                    oldSku = response.optString("sku");
                    oldSkuToken = response.optString("token");
                }

                buyProduct(map.get("product"), oldSku, oldSkuToken, activity);
            });
        });
    }

    /**
     * Maps any known plan name, including older and WeChat names, to its Play SKU, and falls back
     * to plan 1 for unknown or null names; for example "diaryvipplanhd2" matches isVipPlan2 and
     * buys SKU_VIP_PLAN2.
     */
    public void buyProduct(String sku, String oldSku, String oldSkuToken, Activity activity) {

        if (isVipPlan1(sku)) {
            buyVipPlanBySku(SKU_VIP_PLAN1, oldSku, oldSkuToken, activity);
        }else if (isVipPlan2(sku)) {
            buyVipPlanBySku(SKU_VIP_PLAN2, oldSku, oldSkuToken, activity);
        }else if (isVipPlan3(sku)) {
            buyVipPlanBySku(SKU_VIP_PLAN3, oldSku, oldSkuToken, activity);
        }else {
            buyVipPlanBySku(SKU_VIP_PLAN1, oldSku, oldSkuToken, activity);
        }
    }

    private void buyVipPlanBySku(String productSku, String oldSku, String oldSkuToken, Activity activity) {

        // Two cases send the same cant-find-product error: subscriptions are unsupported on the
        // device, or the SKU is not in products.
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            SkuDetails skuDetails = getSkuDetails(productSku);
            if (skuDetails != null) {

                com.android.billingclient.api.BillingFlowParams.Builder builder = com.android.billingclient.api.BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails);

                // An old subscription is replaced only when its SKU and token are both non-empty
                // and the SKU differs from the new one; for example, owning SKU_VIP_PLAN1 with a
                // token and buying SKU_VIP_PLAN2 sets the old SKU, while buying SKU_VIP_PLAN1
                // again starts a plain purchase.
                if (!TextUtils.isEmpty(oldSku) && !TextUtils.isEmpty(oldSkuToken) && !oldSku.equals(productSku)) {
                    builder.setOldSku(oldSku, oldSkuToken);
                }

                BillingFlowParams billingFlowParams = builder
                        .build();
                // The result arrives later through onPurchasesUpdated, not from this call.
                billingClient.launchBillingFlow(activity, billingFlowParams);
            } else {
                LocalMessageCenter.sendBuyVipErrorMessage(DiaryApplication.getContext().getString(R.string.msg_buy_vip_cant_find_product));
            }
        } else {
            LocalMessageCenter.sendBuyVipErrorMessage(DiaryApplication.getContext().getString(R.string.msg_buy_vip_cant_find_product));
        }
    }


    /**
     * Linear search by exact SKU; returns null for a null SKU or one not loaded by queryProducts.
     */
    private SkuDetails getSkuDetails(String productSku) {
        if (products == null)
            return null;

        if (productSku == null)
            return null;

        for (SkuDetails product : products) {
            if (productSku.equals(product.getSku())) {
                return product;
            }
        }
        return null;
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Only a successful update with a list goes on to verification, with isRestore false and
        // no completion callback. A cancellation sends a finish message rather than an error. Any
        // other code is logged and shown as the error text with the code in parentheses.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            handlePurchaseList(list, 0, false, null);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            LocalMessageCenter.sendBuyVipFinishMessage(DiaryApplication.getContext().getString(R.string.msg_buy_vip_canceled));
        } else {
            RijiCloudConnect.getInstance().getClient().eventLog(
                    String.format(Locale.getDefault(),
                            "onPurchasesUpdated %d. %s",
                            billingResult.getResponseCode(), billingResult.getDebugMessage()));
            LocalMessageCenter.sendBuyVipErrorMessage(String.format(Locale.getDefault(), "%s(%d)",
                    DiaryApplication.getContext().getString(R.string.msg_buy_vip_error),
                    billingResult.getResponseCode()));
        }
    }

    /**
     * Walks the list by recursion: the next index starts only when handlePurchase for the current
     * one calls back, so within one walk server checks and acknowledgements run one after another.
     * Acknowledged purchases are skipped with no server call. callback, if given, runs once, after
     * the last index.
     */
    private void handlePurchaseList(final List<Purchase> list, final int index, final boolean isRestore, final CommonCallback.FinishCallback callback) {

        if (index >= list.size()) {
            if (callback != null)
                callback.finish();
            return;
        }

        Purchase p = list.get(index);

        if (p.isAcknowledged()) {
            handlePurchaseList(list, index + 1, isRestore, callback);
            return;
        }

        handlePurchase(p, isRestore, new CommonCallback.FinishCallback() {
            @Override
            public void finish() {
                handlePurchaseList(list, index + 1, isRestore, callback);
            }
        });
    }



    /**
     * Sends every history record to the server in order; restored notes whether the server
     * accepted any of them. callback must be non-null, and an empty list finishes at once.
     */
    private void handlePurchaseHistoryList(final List<PurchaseHistoryRecord> list, final int index, final CommonCallback.FinishCallback callback) {

        if (index >= list.size()) {
            callback.finish();
        } else {
            final PurchaseHistoryRecord p = list.get(index);

            // The next record is sent only after this reply arrives, whatever it contains.
            verifyPurchase(p.getSku(), p.getPurchaseToken(), p.getDeveloperPayload(), new CommonCallback.JSONCallback() {
                @Override
                public void handler(JSONObject result, String error) {
                    if (error == null)
                        restored = true;
                    handlePurchaseHistoryList(list, index + 1, callback);
                }
            });
        }
    }


    private void verifyPurchase(String sku, String purchaseToken, String developerPayload, CommonCallback.JSONCallback callback) {

        // If a put throws, the exception is only printed and the request is still posted with
        // whatever was already added.
        JSONObject data = new JSONObject();

        try {
            data.put("sku", sku);
            data.put("token", purchaseToken);
            data.put("payload", developerPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Callers treat a null error in the reply as the server accepting the purchase.
        RijiCloudConnect.getInstance().getClient().post("verify_google_purchase", data, callback);
    }


    private void handlePurchase(final Purchase purchase, final boolean isRestore, final CommonCallback.FinishCallback callback) {
        // Only PURCHASED purchases are sent to the server; PENDING ones just report the pending
        // state and let the walk continue.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // isRestore suppresses every user message in this method, but the server check and the
            // acknowledgement still happen.
            if (!isRestore)
                LocalMessageCenter.sendBuyVipProcessMessage(DiaryApplication.getContext().getString(R.string.msg_buy_vip_verifying));
            verifyPurchase(purchase.getSku(), purchase.getPurchaseToken(), purchase.getDeveloperPayload(), new CommonCallback.JSONCallback() {
                @Override
                public void handler(JSONObject result, String error) {
                    if (error == null) {
                        // Play is acknowledged only after the server accepts the purchase. A
                        // failed acknowledgement is logged and still ends in a success message,
                        // the variant saying it could not be acknowledged.
                        if (purchase.isAcknowledged() == false) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (!isRestore)
                                            LocalMessageCenter.sendBuyVipFinishMessage(DiaryApplication.getContext().getString(R.string.msg_buy_vip_success));
                                    } else {
                                        RijiCloudConnect.getInstance().getClient().eventLog(
                                                String.format(Locale.getDefault(),
                                                        "cant acknowledge %d. %s",
                                                        billingResult.getResponseCode(),
                                                        billingResult.getDebugMessage()));
                                        if (!isRestore)
                                            LocalMessageCenter.sendBuyVipFinishMessage(DiaryApplication.getContext().getString(R.string.msg_buy_vip_success_cant_acknowledge));
                                    }

                                    // Each outcome of the server check reaches one
                                    // callback.finish(), here, in the already-acknowledged branch
                                    // or in the rejection branch, which lets handlePurchaseList
                                    // move on.
                                    if (callback != null)
                                        callback.finish();
                                }
                            });


                        } else {
                            if (!isRestore)
                                LocalMessageCenter.sendBuyVipFinishMessage(DiaryApplication.getContext().getString(R.string.msg_buy_vip_success));
                            if (callback != null)
                                callback.finish();
                        }
                    } else {
                        // A server rejection shows the server's error text to the user unchanged.
                        if (!isRestore)
                            LocalMessageCenter.sendBuyVipErrorMessage(error);
                        if (callback != null)
                            callback.finish();
                    }
                }
            });
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (!isRestore)
                LocalMessageCenter.sendBuyVipProcessMessage(DiaryApplication.getContext().getString(R.string.msg_buy_vip_pending));
            if (callback != null)
                callback.finish();
        }
    }

    /**
     * Treats the subscriptions Play has cached on the device as a restore: no user messages and no
     * completion callback, and a non-OK result or a null list does nothing.
     */
    private void restoreByLocalCache() {

        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            List<Purchase> purchaseList = result.getPurchasesList();

            if (purchaseList != null) {

                handlePurchaseList(purchaseList, 0, true, null);
            }
        }
    }


    /**
     * Set false by restoreByStore before each history query and set true by
     * handlePurchaseHistoryList for each accepted record; read once the last record has been sent.
     */
    private boolean restored;

    @Override
    public void restoreByStore() {
        // Sends every history record to the server, acknowledged or not, and acknowledges nothing
        // with Play. The success message appears after the last record when the server accepted
        // at least one of them.
        restored = false;
        // A failed query or a null list is logged and reported as a failed restore, with no retry.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        list != null) {
                    handlePurchaseHistoryList(list, 0, new CommonCallback.FinishCallback() {
                        @Override
                        public void finish() {
                            LocalMessageCenter.sendBuyVipFinishMessage(DiaryApplication.getContext().getString(restored ? R.string.msg_restore_vip_success : R.string.msg_restore_vip_failed));
                        }
                    });
                }else {
                    RijiCloudConnect.getInstance().getClient().eventLog(
                            String.format(Locale.getDefault(),
                                    "onPurchaseHistoryResponse %d. %s",
                                    billingResult.getResponseCode(),
                                    billingResult.getDebugMessage()));
                    LocalMessageCenter.sendBuyVipFinishMessage(DiaryApplication.getContext().getString(R.string.msg_restore_vip_failed));
                }
            }
        });
    }

    /**
     * Reports true for this store, while StoreWechatHelper returns false.
     */
    @Override
    public boolean canStore() {
        return true;
    }
}
