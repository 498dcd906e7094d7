/*
 * Shows the store's subscription plans and runs purchase and restore. onResume connects to the
 * store, and a successful setup queries products. updateProductList then places the user's current
 * plan and the two other plans into three slots and binds their rows, prices and tap handlers. The
 * chosen plan is kept only as which checkmark is visible, and didTapBuy reads that to pick the
 * product. Purchase progress and results arrive as "BROADCAST_PURCHASE" local broadcasts, which
 * drive one shared loading dialog and can refresh the dashboard and close the screen once prime is
 * in date.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.DiaryDashboard;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.LocalMessageCenter;
import com.dalbevex.tenyear.util.PrimeHelper;
import com.dalbevex.tenyear.util.StoreHelper;

import java.util.Locale;
import java.util.Map;

public class PrimeUserActivity extends BaseActivity {

    /**
     * Tag for logging product query errors.
     */
    private static String LOG_TAG_VIP  = "LOG_TAG_VIP";

    private PurchaseMessageReceiver purchaseMessageReceiver;

    /**
     * The three plan slots stay null until updateProductList runs after a successful product
     * query, and didTapBuy checks for that.
     */
    private Map<String,String> productCur = null;
    private Map<String,String> productUp1 = null;
    private Map<String,String> productUp2 = null;

    /**
     * Created when the activity is built, so its posts run on the main thread; store and dashboard
     * callbacks hand their view work to it.
     */
    private Handler mHandler = new Handler();

    public static void StartActivity(Activity activity){
        Intent intent = new Intent(activity,PrimeUserActivity.class);
        // The caller gets this screen's result under request code 965 in its onActivityResult.
        activity.startActivityForResult(intent,965);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration at the end of onCreate, so purchase broadcasts stop reaching
        // this activity once it is destroyed.
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(purchaseMessageReceiver);
    }

    private LoadingDialog loadingDialog;
    /**
     * Created lazily and then reused, so buy, restore, the receiver and didFinishPurchase all show
     * and dismiss the same dialog.
     */
    private LoadingDialog getLoadingDialog(){
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(this,getString(R.string.message_loading));
        }
        return loadingDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prime_user);

        setTitle(R.string.vip_user);

        setRightBarButton(getString(R.string.vip_buy), (View v)->didTapBuy());
        setRightButtonColor(Color.parseColor("#fc4353"));

        StoreHelper helper = StoreHelper.StoreHelperFactory(this);
        // The restore row stays active only when the helper reports canStore(); otherwise it is
        // hidden and restore cannot be started here.
        if(helper.canStore()){
            findViewById(R.id.cell_restore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getLoadingDialog().show();
                    // In this class the dialog shown here is dismissed only by
                    // PurchaseMessageReceiver or didFinishPurchase.
                    helper.restoreByStore();
                }
            });
        }else{
            findViewById(R.id.cell_restore).setVisibility(View.GONE);
        }

        purchaseMessageReceiver = new PurchaseMessageReceiver();
        DiaryApplication.getLocalBroadcastManager().registerReceiver(purchaseMessageReceiver,new IntentFilter("BROADCAST_PURCHASE"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just once in onCreate, so the product list is queried again
        // each time the screen returns to the front.
        connectToStore();
    }

    private void connectToStore(){
        StoreHelper.StoreHelperFactory(this).connect(new StoreHelper.StoreConnectListener() {
            @Override
            public void onBillingSetupFinished() {
                // Called directly from the store callback, and queryProducts posts its own view
                // work to the main thread.
                queryProducts();
            }

            @Override
            public void onBillingSetupError(String error) {
                // View changes are posted through mHandler so they happen on the main thread.
                mHandler.post(()->{
                    // With no store connection, every plan row, both section titles and restore
                    // are hidden, so nothing can be bought, and the error reaches the user through
                    // LocalMessageCenter.
                    findViewById(R.id.cell_vip_plan_cur).setVisibility(View.GONE);
                    findViewById(R.id.title_section1).setVisibility(View.GONE);
                    findViewById(R.id.title_section2).setVisibility(View.GONE);
                    findViewById(R.id.cell_vip_plan_upd1).setVisibility(View.GONE);
                    findViewById(R.id.cell_vip_plan_upd2).setVisibility(View.GONE);

                    findViewById(R.id.cell_restore).setVisibility(View.GONE);

                    LocalMessageCenter.sendBuyVipErrorMessage(String.format(Locale.getDefault(),getString(R.string.msg_google_store_connect_error),error));
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                mHandler.post(() -> {

                    AlertDialog.Builder builder = new AlertDialog.Builder(PrimeUserActivity.this );
                    builder.setTitle(R.string.tag);
                    builder.setMessage(R.string.msg_google_store_reconnect_confirm);

                    builder.setNegativeButton(R.string.cancel, (dialog,which) -> dialog.dismiss());
                    // OK reconnects, and a successful setup queries products again through
                    // onBillingSetupFinished.
                    builder.setPositiveButton(R.string.ok, (dialog,which) -> connectToStore());

                    builder.show();
                }
                );
            }
        });
    }

    private void didTapBuy(){

        Map<String,String> product;

        // Visibility is checked in the order current, upgrade 1, upgrade 2, and the first visible
        // one wins. For example, after a tap on the second upgrade row only checkmark_upd2 is
        // visible, so productUp2 is bought; with no checkmark visible, the current plan is used.
        if(findViewById(R.id.checkmark_cur).getVisibility() == View.VISIBLE){
            product = productCur;
        }else if(findViewById(R.id.checkmark_upd1).getVisibility() == View.VISIBLE){
            product = productUp1;
        }else if(findViewById(R.id.checkmark_upd2).getVisibility() == View.VISIBLE){
            product = productUp2;
        }else {
            product = productCur;
        }

        // The product is null when updateProductList has not run yet, for example after a failed
        // connection or query, so the user gets an alert and the store is not called.
        if(product == null){
            BusinessUtil.alert("",DiaryApplication.getContext().getString(R.string.msg_buy_vip_cant_find_product),this);

            return;
        }

        getLoadingDialog().show();

        // The dialog shown above stays up until a purchase broadcast handled by
        // PurchaseMessageReceiver dismisses it.
        StoreHelper.StoreHelperFactory(this).buyProduct(product,this,mHandler);
    }

    /**
     * Runs after a positive-delay purchase broadcast has dismissed the dialog. It refreshes the
     * dashboard and closes the screen only if prime is then in date; otherwise the screen stays
     * open with the dialog hidden.
     */
    private void didFinishPurchase(){

        // The receiver has just dismissed the dialog, so it is shown again while the dashboard
        // refresh runs.
        if(!getLoadingDialog().isShowing()){
            getLoadingDialog().show();
        }

        DiaryDashboard.getInstance().dashboard(this,(result,msg)->{

            mHandler.post(()->{
                getLoadingDialog().dismiss();

                if(PrimeHelper.getInstance().isPrimeInDate() ){
                    finish();
                }
            });

        });
    }

    private void queryProducts(){

        StoreHelper.StoreHelperFactory(this).queryProducts(new StoreHelper.StoreQueryProductsListener() {
            public void onQueryFinished() {
                // updateProductList touches views, so it is posted. onQueryError only logs and
                // sends a message, so it needs no post.
                mHandler.post(() -> updateProductList());
            }
            public void onQueryError(String error) {
                Log.e(LOG_TAG_VIP,error);
                LocalMessageCenter.sendBuyVipErrorMessage(getString(R.string.msg_buy_vip_query_products_error));
            }
        });
    }

    /**
     * The user's stored plan becomes productCur, and the other two fill the upgrade slots in plan
     * order. For example, a user on plan 2 gets cur = vip2, up1 = vip1, up2 = vip3. An
     * unrecognised plan is treated like plan 1.
     */
    private void updateProductList(){
        String vipplan = PrimeHelper.getInstance().getVipplan();

        StoreHelper helper = StoreHelper.StoreHelperFactory(this);

        Map<String,String> vip1 = helper.getProductVipPlan1();
        Map<String,String> vip2 = helper.getProductVipPlan2();
        Map<String,String> vip3 = helper.getProductVipPlan3();

        if(helper.isVipPlan1(vipplan)){
            productCur = vip1;
            productUp1 = vip2;
            productUp2 = vip3;
        }else if(helper.isVipPlan2(vipplan)){
            productCur = vip2;
            productUp1 = vip1;
            productUp2 = vip3;
        }else if(helper.isVipPlan3(vipplan)){
            productCur = vip3;
            productUp1 = vip1;
            productUp2 = vip2;
        }else {
            productCur = vip1;
            productUp1 = vip2;
            productUp2 = vip3;
        }

        // Each product map is read by the keys "storage", "price" and "title", and the price is
        // formatted as an auto-renewal description.
        setText(R.id.cur_storage_label,productCur.get("storage"));
        setText(R.id.cur_plan_price,helper.getAutoRenewalPriceDesc(this,productCur.get("price")));
        setText(R.id.cur_plan_subtitle,productCur.get("title"));
        // Each row click makes only its own checkmark visible, which keeps exactly one selection
        // for didTapBuy to read.
        findViewById(R.id.cell_vip_plan_cur).setOnClickListener(view -> {
            findViewById(R.id.checkmark_cur).setVisibility(View.VISIBLE);
            findViewById(R.id.checkmark_upd1).setVisibility(View.GONE);
            findViewById(R.id.checkmark_upd2).setVisibility(View.GONE);
        });

        setText(R.id.upd1_storage_label,productUp1.get("storage"));
        setText(R.id.upd1_plan_price,helper.getAutoRenewalPriceDesc(this,productUp1.get("price")));
        setText(R.id.upd1_plan_subtitle,productUp1.get("title"));
        findViewById(R.id.cell_vip_plan_upd1).setOnClickListener(view -> {
            findViewById(R.id.checkmark_cur).setVisibility(View.GONE);
            findViewById(R.id.checkmark_upd1).setVisibility(View.VISIBLE);
            findViewById(R.id.checkmark_upd2).setVisibility(View.GONE);
        });

        setText(R.id.upd2_storage_label,productUp2.get("storage"));
        setText(R.id.upd2_plan_price,helper.getAutoRenewalPriceDesc(this,productUp2.get("price")));
        setText(R.id.upd2_plan_subtitle,productUp2.get("title"));
        findViewById(R.id.cell_vip_plan_upd2).setOnClickListener(view -> {
            findViewById(R.id.checkmark_cur).setVisibility(View.GONE);
            findViewById(R.id.checkmark_upd1).setVisibility(View.GONE);
            findViewById(R.id.checkmark_upd2).setVisibility(View.VISIBLE);
        });
    }

    /**
     * Receives "BROADCAST_PURCHASE" messages and routes them by the hide-delay extra.
     */
    class PurchaseMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1. Zero dismisses the dialog and shows the text in an
            // alert. A negative value shows the dialog, or keeps it up, with the text as a
            // progress message. A positive value dismisses the dialog with the text and then calls
            // didFinishPurchase.
            int delay = intent.getIntExtra("LOCAL_MESSAGE_HIDE_DELAY",-1);
            if( delay == 0)
            {
                //need hide
                mHandler.post(() -> {
                    getLoadingDialog().dismiss();

                    BusinessUtil.alert(getString(R.string.vip_user),intent.getStringExtra("LOCAL_MESSAGE_TEXT"),PrimeUserActivity.this);
                });
            }else{

                if(delay < 0){
                    mHandler.post(() ->{
                        if(!getLoadingDialog().isShowing()){
                            getLoadingDialog().show();
                        }
                        getLoadingDialog().setMessage(intent.getStringExtra("LOCAL_MESSAGE_TEXT"));
                    }
                    );
                }else{
                    // The second argument runs after the dismissal, which is what chains a
                    // finished purchase into the dashboard refresh.
                    mHandler.post(() -> getLoadingDialog().dismiss(intent.getStringExtra("LOCAL_MESSAGE_TEXT"),()-> didFinishPurchase()));
                }
            }
        }

    }//end of class PurchaseMessageReceiver
}
