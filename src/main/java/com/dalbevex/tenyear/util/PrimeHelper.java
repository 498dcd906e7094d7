/*
 * Keeps one process-wide copy of the account's premium dashboard and answers questions about
 * premium state, purchases, expiry, plan and quota from it. The constructor loads the last cached
 * JSON from Settings, and update replaces it with a fresh object. Every getter reads the field
 * once into a local, so one answer never mixes two dashboards. With no dashboard held, the getters
 * answer false, null or 0. SyncFinishAndStorageCheck compares the used space with the quota and
 * shows an alert when the quota is exceeded.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The premium state of the cloud account. It is read only from the server's dashboard
 * (fields vip, vip_expire, vip_plan, have_bought, storage_limit, s_used), which DiaryDashboard
 * hands over after every fetch and caches under CACHE_DASHBOARD; the cache is read back here at
 * start.
 */
public class PrimeHelper {

    public static final String CACHE_DASHBOARD = "CACHE_DASHBOARD";

    private static PrimeHelper instance;

    public static synchronized PrimeHelper getInstance() {
        if (instance == null) {
            instance = new PrimeHelper();
        }
        return instance;
    }

    /**
     * Volatile because update may run on a different thread from the readers; it is always
     * replaced as a whole object.
     */
    private volatile JSONObject dashboard;
    private boolean hideAd;

    private PrimeHelper() {
        String cache = Settings.getStringValue(CACHE_DASHBOARD);
        if (!TextUtils.isEmpty(cache)) {
            try {
                // A corrupt cache is only logged, which leaves dashboard null until the first
                // update.
                dashboard = new JSONObject(cache);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void update(JSONObject dashboard) {
        this.dashboard = dashboard;
    }

    public void setHideAd(boolean hideAd) {
        this.hideAd = hideAd;
    }

    /**
     * Premium runs when the server says so and its expiry, if one is given, has not passed, so a
     * cached dashboard stops counting once its date is over.
     */
    public boolean isPrimeInDate() {
        JSONObject data = dashboard;
        if (data == null || !data.optBoolean("vip")) {
            return false;
        }
        try {
            Date expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(data.optString("vip_expire"));
            return expire.after(new Date());
        } catch (ParseException e) {
            // A missing, empty or unreadable vip_expire is treated as having no end date, so vip
            // alone decides.
            return true;
        }
    }

    public boolean isHaveBoughtPrime() {
        JSONObject data = dashboard;
        return data != null && data.optBoolean("have_bought");
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", or null without a dashboard.
     */
    public String getExpireDate() {
        JSONObject data = dashboard;
        return data == null ? null : data.optString("vip_expire");
    }

    /**
     * The cloud quota in MB (1000-based).
     */
    public int getStorageLimit() {
        JSONObject data = dashboard;
        return data == null ? 0 : data.optInt("storage_limit");
    }

    public String getVipplan() {
        JSONObject data = dashboard;
        return data == null ? null : data.optString("vip_plan");
    }

    /**
     * After a sync: tells the user when the used space (K) is over the quota (MB).
     */
    public static void SyncFinishAndStorageCheck(Context context) {
        JSONObject data = getInstance().dashboard;
        if (data == null || context == null) {
            return;
        }
        long used = data.optLong("s_used");
        long limit = getInstance().getStorageLimit();
        // used is in K and limit is in MB, hence the factor of 1000. A 500 MB quota allows 500000
        // K, so 500001 shows the alert. With no storage_limit the limit is 0, so any used space at
        // all shows the alert.
        if (used > limit * 1000) {
            BusinessUtil.alert(context.getString(R.string.vip_user), String.format(Locale.getDefault(),
                    context.getString(R.string.msg_storage_over_limit), FormatUtil.storageWithM((int) limit)), context);
        }
    }
}
