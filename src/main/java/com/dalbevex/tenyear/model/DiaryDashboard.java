/*
 * Process-wide singleton that fetches the "dashboard" bundle from the cloud client and spreads it
 * across app state. After a successful response it keeps the bundle in memory and stores the mail
 * address. It then applies the settings through DiaryInfo, updates PrimeHelper, caches the raw
 * JSON in Settings and sends a local BROADCAST_LOAD_DASHBOARD broadcast. The callback is invoked
 * on every path, including the unauthorized one where it gets two nulls.
 */
package com.dalbevex.tenyear.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.util.CommonCallback;
import com.dalbevex.tenyear.util.PrimeHelper;
import com.dalbevex.tenyear.util.SNSystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryDashboard {

    /**
     * The instance is created eagerly when the class loads, so getInstance never returns null.
     */
    private static DiaryDashboard instance = new DiaryDashboard();
    public static DiaryDashboard getInstance(){
        return instance;
    }

    /**
     * This holds the last successful bundle. It stays null until the first success, and a failed
     * request leaves the earlier value in place.
     */
    private JSONObject data;

    public JSONObject getData(){
        return data;
    }

    public void dashboard(final Context context, final CommonCallback.JSONCallback callback){
        // Without authorization no request is sent and the caller is told right away through a
        // callback with null data and null error.
        if(!RijiCloudConnect.getInstance().isAuthorized()){
            if(callback!=null){
                callback.handler(null, null);
            }
            return ;
        }
        JSONObject reqData = new JSONObject();
        String version = SNSystemInfo.getInstance().getAppVersion();
        try {
            //version to let the server know~
            reqData.putOpt("lang", context.getString(R.string.local_name));
            reqData.putOpt("ver", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The lambda runs once the client answers. State is changed only on the success branch,
        // while the callback below runs on both outcomes.
        RijiCloudConnect.getInstance().getClient().post("dashboard", reqData, (data, error) -> {
            // A response counts as success only when the error text is empty and data is present.
            // Anything else skips all of steps 1 to 5.
            if(TextUtils.isEmpty(error) && data!=null){
                //success to get dashboard bundle
                DiaryDashboard.this.data = data;
                //1. get mail
                if(!TextUtils.isEmpty(data.optString("mail"))){
                    Settings.setStringValue("riji_mail_key", data.optString("mail"));
                }
                //2. load settings
                DiaryInfo.getInstance().loadSettings(data.optJSONObject("settings"));

                //3. check prime
                PrimeHelper.getInstance().update(data);
                // Ads are hidden only when the field holds exactly "removead". Any other value
                // leaves hideAd as it was and does not set it back to false.
                if("removead".equals(data.optString("removead"))){
                    PrimeHelper.getInstance().setHideAd(true);
                }

                //4. cache dashboard bundle
                Settings.setStringValue(PrimeHelper.CACHE_DASHBOARD, data.toString());

                //5. broadcast we got a new dashboard
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CommonNames.BROADCAST_LOAD_DASHBOARD));
            }
            // The callback gets the raw data and error even on success, after all state has
            // already been updated.
            if(callback!=null){
                callback.handler(data, error);
            }
        });
    }

}
