/*
 * Defines the store operations shared by the Google Play and WeChat payment helpers and picks one
 * by the pay_method string resource: "google" gives the Google singleton, and any other value
 * gives the WeChat singleton. It also holds the Play SKU names and the plan checks that map each
 * name a plan may carry to that plan.
 */
package com.dalbevex.tenyear.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.dalbevex.tenyear.R;

import java.util.Map;

abstract public class StoreHelper {

    public static String SKU_VIP_PLAN1 = "inapp.diary.prime";
    public static String SKU_VIP_PLAN2 = "inapp.diary.prime.plan2";
    public static String SKU_VIP_PLAN3 = "inapp.diary.prime.plan3";

    /**
     * The Google helper may call onBillingServiceDisconnected long after setup, and the WeChat
     * helper calls only onBillingSetupFinished.
     */
    public interface StoreConnectListener {
        public void onBillingSetupFinished();
        public void onBillingSetupError(String message);
        public void onBillingServiceDisconnected();
    }

    public interface StoreQueryProductsListener {
        public void onQueryFinished();
        public void onQueryError(String message);
    }


    /**
     * Returns a shared instance on every call, not a new object.
     */
    public static StoreHelper StoreHelperFactory(Context context) {
        if (IsGooglePay(context)) {
            return StoreGoogleHelper.getInstance();
        } else {
            return StoreWechatHelper.getInstance();
        }
    }

    private static boolean IsGooglePay(Context context) {
        return "google".equals(context.getString(R.string.pay_method));
    }

    public abstract void connect(StoreConnectListener listener);
    public abstract void queryProducts(StoreQueryProductsListener listener);
    public abstract boolean canStore();

    public abstract String getPriceDesc(Context context, String priceText);
    public abstract String getAutoRenewalPriceDesc(Context context, String priceText);

    public abstract Map<String, String> getProductVipPlan1();
    public abstract Map<String, String> getProductVipPlan2();
    public abstract Map<String, String> getProductVipPlan3();

    public abstract void buyProduct(final Map<String, String> map, final Activity activity, final Handler mHandler);

    public abstract void restoreByStore();

    /**
     * True for the Play SKU, two older names and the WeChat id of plan 1; null matches none of
     * them, so it returns false.
     */
    public boolean isVipPlan1(String plan) {
        return SKU_VIP_PLAN1.equals(plan) ||
                "diaryvipplan1".equals(plan) ||
                "diaryvipplanhd1".equals(plan) ||
                StoreWechatHelper.WXPAY_VIP_PLAN1.equals(plan);
    }

    public boolean isVipPlan2(String plan) {
        return SKU_VIP_PLAN2.equals(plan) ||
                "diaryvipplan2".equals(plan) ||
                "diaryvipplanhd2".equals(plan) ||
                StoreWechatHelper.WXPAY_VIP_PLAN2.equals(plan);
    }

    public boolean isVipPlan3(String plan) {
        return SKU_VIP_PLAN3.equals(plan) ||
                "diaryvipplan3".equals(plan) ||
                "diaryvipplanhd3".equals(plan) ||
                StoreWechatHelper.WXPAY_VIP_PLAN3.equals(plan);
    }
}
