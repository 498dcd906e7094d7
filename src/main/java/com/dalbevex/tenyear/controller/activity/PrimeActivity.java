/*
 * Shows the membership screen. On every resume it fills the account row (login email and storage
 * usage, or a not-logged-in text, plus the avatar) and the membership row (expiry, lapsed or never
 * bought) from shared singletons, then connects to the store to refresh the shown price. Store
 * callbacks reach the activity only through a weak reference and are posted to uiHandler before
 * touching views. A lost store connection brings up a dialog whose OK button runs connectToStore
 * again.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.DiaryDashboard;
import com.dalbevex.tenyear.model.DiaryInfo;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.FormatUtil;
import com.dalbevex.tenyear.util.PrimeHelper;
import com.dalbevex.tenyear.util.StoreHelper;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONObject;

public class PrimeActivity extends BaseActivity {

    /**
     * Launches this screen for a result with request code 966, so a caller that matches on the
     * result in onActivityResult has to use the same number.
     */
    public static void StartActivity(Activity activity) {
        Intent it = new Intent(activity, PrimeActivity.class);
        activity.startActivityForResult(it, 966);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prime);
        setTitle(R.string.vip_user);
        // Purchasing needs a cloud login: authorized users go to PrimeUserActivity, and everyone
        // else only gets an alert asking them to log in first.
        findViewById(R.id.buy_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RijiCloudConnect.getInstance().isAuthorized()) {
                    PrimeUserActivity.StartActivity(PrimeActivity.this);
                } else {
                    BusinessUtil.alert(getString(R.string.vip_user), getString(R.string.msg_buy_vip_after_login), PrimeActivity.this);
                }
            }
        });
        // The account row opens user info when logged in, otherwise the sync/login screen.
        findViewById(R.id.cell_riji_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RijiCloudConnect.getInstance().isAuthorized()) {
                    UserInfoActivity.StartActivity(PrimeActivity.this);
                } else {
                    RijiSyncActivity.StartActivity(PrimeActivity.this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate means the status is rebuilt after returning from
        // the purchase or login screens, and the store connection is restarted on each resume.
        updateUI();
    }

    /**
     * Fills the account row and the membership row, chosen by login state and PrimeHelper, then
     * starts the store price refresh.
     */
    private void updateUI() {
        Date expire;

        boolean isLogin = RijiCloudConnect.getInstance().isAuthorized();
        if (isLogin) {
            setText(R.id.title_riji_sync, Settings.getStringValue("riji_mail_key"));

            StringBuilder stringBuilder = new StringBuilder();
            // The subtitle starts with the membership label and, if dashboard data exists, appends
            // usage against the limit.
            if (PrimeHelper.getInstance().isPrimeInDate()) {
                stringBuilder.append(getString(R.string.vip_user));
            } else {
                stringBuilder.append(getString(R.string.normal_user));
            }
            JSONObject dataObj = DiaryDashboard.getInstance().getData();
            // Dashboard data may not be loaded yet, and then the usage part is left out. optInt
            // gives 0 when "s_used" is missing.
            if (dataObj != null) {
                stringBuilder.append(String.format(Locale.getDefault(), getString(R.string.usage_desc), FormatUtil.storageWithK(dataObj.optInt("s_used")), FormatUtil.storageWithM(PrimeHelper.getInstance().getStorageLimit())));
            }
            setText(R.id.subtitle_riji_sync, stringBuilder.toString());

            String userpic = DiaryInfo.getInstance().getUserpic();
            // With a non-empty avatar name but no local path, nothing is loaded, so the image view
            // keeps whatever it already showed.
            if (!StringUtil.isEmpty(userpic)) {
                String picPath = PhotoDataManager.localPathForName(userpic);
                if (!StringUtil.isEmpty(picPath)) {
                    // Decoded as a 60dp square. The 30dp corner radius is half that size, and
                    // circleCrop also applies.
                    int dim = Util.dp2px(this, 60);
                    RequestOptions options = RequestOptions
                            .bitmapTransform(new RoundedCorners(Util.dp2px(this, 30)))
                            .override(dim, dim)
                            .circleCrop();
                    Glide.with(this).load(new File(picPath)).apply(options).into((ImageView) findViewById(R.id.img_userpic));
                }
            } else {
                Glide.with(this).load(R.drawable.icon_userpic_big).into((ImageView) findViewById(R.id.img_userpic));
            }

        } else {
            setText(R.id.title_riji_sync, getString(R.string.str_riji_account));
            setText(R.id.subtitle_riji_sync, getString(R.string.str_not_login));
            Glide.with(this).load(R.drawable.icon_userpic_big).into((ImageView) findViewById(R.id.img_userpic));
        }

        // Three exclusive cases: membership in date, bought but lapsed, never bought. Each one
        // sets both the subtitle and the buy button label.
        PrimeHelper primeHelper = PrimeHelper.getInstance();
        if (primeHelper.isPrimeInDate()) {
            expire = null;
            // The stored expiry must match "yyyy-MM-dd HH:mm:ss". A parse failure only logs and
            // leaves expire null, which selects the fallback text below.
            try {
                expire = DateUtils.parseDate(primeHelper.getExpireDate(), "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (expire != null) {
                setText(R.id.vip_subtitle, String.format(Locale.getDefault(), getString(R.string.expire_date_desc), DateUtil.stringForDate(expire, "yyyy/MM/dd")));
            } else {
                // When the expiry can't be parsed, logged-in users are told it is unknown, while
                // others just see that membership was bought.
                if (RijiCloudConnect.getInstance().isAuthorized()) {
                    setText(R.id.vip_subtitle, getString(R.string.unknow_expire));
                } else {
                    setText(R.id.vip_subtitle, getString(R.string.have_bought_vip));
                }
            }
            ((Button) findViewById(R.id.buy_now)).setText(R.string.have_bought_vip);
        } else if (primeHelper.isHaveBoughtPrime()) {
            // Same parse as above, but the result is shown with the expired wording.
            expire = null;
            try {
                expire = DateUtils.parseDate(primeHelper.getExpireDate(), "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (expire != null) {
                setText(R.id.vip_subtitle, String.format(Locale.getDefault(), getString(R.string.expire_date_desc_expired), DateUtil.stringForDate(expire, "yyyy/MM/dd")));
            } else {
                setText(R.id.vip_subtitle, getString(R.string.str_expired));
            }
            ((Button) findViewById(R.id.buy_now)).setText(R.string.vip_buy_atonce);
        } else {
            // No purchase recorded, so no date is involved.
            setText(R.id.vip_subtitle, getString(R.string.desc_have_not_buy));
            ((Button) findViewById(R.id.buy_now)).setText(R.string.vip_buy_atonce);
        }

        // 联系谷歌商店，更新商品价格
        connectToStore();
    }

    /**
     * Created with the activity, so it posts to the thread that built the activity. Every store
     * callback routes its UI work through it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Shows the price of the user's current plan. A plan that matches none of the three checks,
     * including a null one, falls back to plan 1's price.
     */
    private void updatePrice() {
        String price = null;
        String vipPlan = PrimeHelper.getInstance().getVipplan();
        StoreHelper storeHelper = StoreHelper.StoreHelperFactory(this);
        if (storeHelper.isVipPlan1(vipPlan)) {
            // The product map stores the price as an Object, hence the cast. A missing "price" key
            // yields null.
            price = (String) storeHelper.getProductVipPlan1().get("price");
        } else if (storeHelper.isVipPlan2(vipPlan)) {
            price = (String) storeHelper.getProductVipPlan2().get("price");
        } else if (storeHelper.isVipPlan3(vipPlan)) {
            price = (String) storeHelper.getProductVipPlan3().get("price");
        } else {
            price = (String) storeHelper.getProductVipPlan1().get("price");
        }
        // An empty or missing price leaves the previous fee text in place.
        if (!TextUtils.isEmpty(price)) {
            setText(R.id.vip_fee_desc, storeHelper.getPriceDesc(this, price));
        }
    }

    private void connectToStore() {
        // Pending store callbacks hold only this weak reference, so they don't keep a closed
        // activity alive. Each callback rechecks it before use.
        WeakReference<PrimeActivity> weakselfRef = new WeakReference<>(this);

        StoreHelper storeHelper = StoreHelper.StoreHelperFactory(this);
        storeHelper.connect(new StoreHelper.StoreConnectListener() {
            @Override
            public void onBillingSetupFinished() {
                // If the activity is already gone, the product query is skipped entirely.
                if (weakselfRef.get() == null) {
                    return ;
                }

                storeHelper.queryProducts(new StoreHelper.StoreQueryProductsListener() {
                    @Override
                    public void onQueryFinished() {
                        // Prices are updated on the handler's thread, and only while the activity
                        // still exists.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (weakselfRef.get() != null) {
                                    weakselfRef.get().updatePrice();
                                }
                            }
                        });
                    }

                    @Override
                    public void onQueryError(final String errorMsg) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Alerts are shown only for a live, non-finishing activity,
                                // because a dialog attached to a finishing activity's window can
                                // fail.
                                if (weakselfRef.get() != null && !weakselfRef.get().isFinishing()) {
                                    BusinessUtil.alert(weakselfRef.get().getString(R.string.vip_user), weakselfRef.get().getString(R.string.msg_buy_vip_query_products_error), weakselfRef.get());
                                }
                            }
                        });

                    }
                });
            }

            @Override
            public void onBillingSetupError(String errCode) {
                if (weakselfRef.get() == null) {
                    return ;
                }

                // The store error code is inserted into the localized connection-error message.
                String errorMsg = errCode;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (weakselfRef.get() != null && !weakselfRef.get().isFinishing()) {
                            BusinessUtil.alert(weakselfRef.get().getString(R.string.vip_user), String.format(Locale.getDefault(), weakselfRef.get().getString(R.string.msg_google_store_connect_error), errorMsg), weakselfRef.get());
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Same guard as the other callbacks: nothing is shown once the activity is gone.
                if (weakselfRef.get() == null) {
                    return ;
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (weakselfRef.get() != null && !weakselfRef.get().isFinishing()) {
                            // Asks the user whether to reconnect instead of retrying
                            // automatically.
                            AlertDialog.Builder builder = new AlertDialog.Builder(weakselfRef.get());
                            builder.setTitle(R.string.tag);
                            builder.setMessage(R.string.msg_google_store_reconnect_confirm);
                            builder.setNegativeButton(R.string.cancel,(di,i)->{
                                di.dismiss();
                            });
                            // OK runs the whole connect flow again, which on success queries
                            // products and refreshes the price.
                            builder.setPositiveButton(R.string.ok,(di,i)->{
                                weakselfRef.get().connectToStore();
                            });
                            builder.show();
                        }
                    }
                });
            }
        });
    }
}
