/*
 * Sells the plans through WeChat Pay, with the plans listed and priced by the app's server.
 * queryProducts fills products from the server, and the plan getters read from it. buyProduct asks
 * the server for an order whose signed fields callPay passes to the WeChat SDK, storing the trade
 * number for getPendingTradeNo. Connecting succeeds at once, restoring does nothing, and canStore
 * reports false.
 */
package com.dalbevex.tenyear.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.rijicloud.RijiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreWechatHelper extends StoreHelper {

    private static StoreWechatHelper instance = new StoreWechatHelper();

    public static StoreWechatHelper getInstance() {
        return instance;
    }

    /**
     * Set from the order reply just before the payment request is sent, so it holds the last order
     * even when WeChat could not be opened; nothing in this class clears it.
     */
    private String pendingTradeNo;
    public static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static String WXPAY_VIP_PLAN1 = "wx.diary.prime.plan1";
    public static String WXPAY_VIP_PLAN2 = "wx.diary.prime.plan2";
    public static String WXPAY_VIP_PLAN3 = "wx.diary.prime.plan3";

    public String getPendingTradeNo() {
        return pendingTradeNo;
    }


    /**
     * Raw product objects from the server, read through their product, title and price keys; empty
     * until queryProducts succeeds.
     */
    protected List<JSONObject> products = new ArrayList<>();

    @Override
    public String getPriceDesc(Context context, String price) {
        // Price text is shown unchanged, without the auto-renewal wording the Google helper adds.
        return price;
    }

    @Override
    public String getAutoRenewalPriceDesc(Context context, String price) {
        return price;
    }


    @Override
    public Map<String, String> getProductVipPlan1() {

        // Same lookup as the Google helper, but matched on the server's product field; an absent
        // plan gives an empty map.
        Map<String, String> data = new HashMap<>();

        for (JSONObject p : products) {
            if (WXPAY_VIP_PLAN1.equals(p.optString("product"))) {
                data.put("title", p.optString("title"));
                data.put("price", p.optString("price"));
                data.put("product", p.optString("product"));
                data.put("storage", "5G");
                break;
            }
        }
        return data;
    }

    @Override
    public Map<String, String> getProductVipPlan2() {

        Map<String, String> data = new HashMap<>();

        for (JSONObject p : products) {
            if (WXPAY_VIP_PLAN2.equals(p.optString("product"))) {
                data.put("title", p.optString("title"));
                data.put("price", p.optString("price"));
                data.put("product", p.optString("product"));
                data.put("storage", "50G");
                break;
            }
        }
        return data;
    }

    @Override
    public Map<String, String> getProductVipPlan3() {

        Map<String, String> data = new HashMap<>();

        for (JSONObject p : products) {
            if (WXPAY_VIP_PLAN3.equals(p.optString("product"))) {
                data.put("title", p.optString("title"));
                data.put("price", p.optString("price"));
                data.put("product", p.optString("product"));
                data.put("storage", "200G");
                break;
            }
        }
        return data;
    }


    @Override
    public void connect(final StoreConnectListener listener) {
        // There is nothing to set up, so success is reported synchronously.
        if (listener != null)
            listener.onBillingSetupFinished();
    }

    @Override
    public void queryProducts(final StoreQueryProductsListener listener) {
        RijiCloudConnect.getInstance().getClient().post("wxpay_products", new JSONObject(), (response, error) -> {

            // Success needs a null error and a data array. The list is then replaced whole, entry
            // by entry. On failure the error is logged and passed to listener, which must be
            // non-null.
            if (error == null && response.optJSONArray("data") != null) {

                JSONArray data = response.optJSONArray("data");

                products.clear();
                for (int i = 0; i < data.length(); i++) {
                    products.add(data.optJSONObject(i));
                }
                listener.onQueryFinished();
            } else {
                RijiCloudConnect.getInstance().getClient().eventLog(String.format(Locale.getDefault(), "wx.queryProducts error %s", error));
                listener.onQueryError(error);
            }
        });
    }

    @Override
    public boolean canStore() {
        return false;
    }

    @Override
    public void buyProduct(final Map<String, String> map, final Activity activity, final Handler mHandler) {

        // The plan sent is the product id listed by the server, for example WXPAY_VIP_PLAN1 taken
        // from getProductVipPlan1.
        String planName = map.get("product");

        JSONObject data = new JSONObject();

        try {
            data.put("plan", planName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RijiCloudConnect.getInstance().getClient().apiPost("wxpay_unifiedorder", data, new CommonCallback.PostCallback() {
            @Override
            public void handler(JSONObject result, RijiClient.ResponseError error) {

                // Runs on mHandler's thread; a failure shows a fixed prefix followed by the
                // server's error message.
                mHandler.post(() -> {

                    if (error == null)
                        callPay(result, activity);
                    else {
                        LocalMessageCenter.sendBuyVipErrorMessage("购买失败：" +error.errorMessage);
                    }
                });
            }
        });
    }

    private void callPay(JSONObject json, Activity activity) {

        // optString gives an empty string for any missing key, so an incomplete reply still builds
        // a request.
        String appId = json.optString("appid");
        String partnerId = json.optString("partnerid");
        String prepayId = json.optString("prepayid");
        String packageValue = json.optString("package");
        String nonceStr = json.optString("noncestr");
        String timeStamp = json.optString("timestamp");
        String sign = json.optString("sign");

        pendingTradeNo = json.optString("trade_no");

        // A new SDK instance is created for each payment and registered with the app id from the
        // server reply, not with WECHAT_APP_ID.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, null);
        api.registerApp(appId);

        PayReq request = new PayReq();

        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId= prepayId;
        request.packageValue = packageValue;
        request.nonceStr= nonceStr;
        request.timeStamp= timeStamp;
        request.sign= sign;

        // The progress message goes out before the request, so it shows even when sending then
        // fails.
        LocalMessageCenter.sendBuyVipProcessMessage("前往微信支付");

        // Without the WeChat app the SDK does not send the request.
        if (!api.sendReq(request)) {
            LocalMessageCenter.sendBuyVipErrorMessage("无法打开微信支付，请确认已安装微信");
        }
    }

    /**
     * Does nothing for this store.
     */
    @Override
    public void restoreByStore() {
    }
}
