/*
 * Sends bill changes and sync requests to the cloud service and hands the raw JSON responses back
 * to callers. Each public method builds a JSON body, posts it through the RijiClient taken from
 * RijiCloudConnect to a money endpoint, and relays the handler's data and error message unchanged
 * to the caller's BillManagerCallback. One instance is shared through getInstance, and it keeps no
 * per-request state between calls.
 */
package com.dalbevex.tenyear.money.tools;

import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.rijicloud.RijiClient;
import com.dalbevex.tenyear.money.model.MoneyBillModel;
import com.dalbevex.tenyear.util.CommonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyApiHelper {
    private static MoneyApiHelper INSTANCE;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static MoneyApiHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MoneyApiHelper();
        }
        return INSTANCE;
    }


    /**
     * Receives whatever the client handler passes back or, when building the body fails, the
     * partly filled request body together with the exception message.
     */
    public interface BillManagerCallback {
        void callback(JSONObject jsonData, String errorMessage);
    }

    public void addBill(MoneyBillModel bill, String lastMtime, final BillManagerCallback callback) {
        RijiClient client = RijiCloudConnect.getInstance().getClient();
        JSONObject jsonObject = new JSONObject();
        try {
            // A null lastMtime is replaced by the fixed all-zero timestamp text, so the last_mtime
            // key is always present in the body.
            if (lastMtime == null) {
                jsonObject.put("last_mtime", "0000-00-00 00:00:00");
            } else {
                jsonObject.put("last_mtime", lastMtime);
            }
            // These values go through put(String, Object), and org.json removes a key whose value
            // is null, so a null field is simply absent from the body.
            jsonObject.put("year", bill.year);
            jsonObject.put("month", bill.month);
            jsonObject.put("day", bill.day);
            jsonObject.put("direction", bill.direction);
            jsonObject.put("bill_category", bill.bill_category);
            // The float amount widens to double; a NaN or infinite amount makes put throw
            // JSONException, which ends in the catch below and skips the post.
            jsonObject.put("amount", bill.amount);
            jsonObject.put("label", bill.label);
            client.post("money/add_bill", jsonObject, new CommonCallback.JSONCallback() {
                @Override
                public void handler(JSONObject jsonData, String errorMessage) {
                    callback.callback(jsonData, errorMessage);
                }
            });
        } catch (JSONException e) {
            // Runs on the calling thread, before any network call, and hands back the request body
            // built so far instead of a server response.
            callback.callback(jsonObject, e.getLocalizedMessage());
        }
    }

    public void updateBill(MoneyBillModel bill, String lastMtime, final BillManagerCallback callback) {
        RijiClient client = RijiCloudConnect.getInstance().getClient();
        JSONObject jsonObject = new JSONObject();
        try {
            if (lastMtime == null) {
                jsonObject.put("last_mtime", "0000-00-00 00:00:00");
            } else {
                jsonObject.put("last_mtime", lastMtime);
            }
            // Update and delete identify the bill to the server by bill_id, sent under the key id.
            jsonObject.put("id", bill.bill_id);
            jsonObject.put("year", bill.year);
            jsonObject.put("month", bill.month);
            jsonObject.put("day", bill.day);
            jsonObject.put("direction", bill.direction);
            jsonObject.put("bill_category", bill.bill_category);
            jsonObject.put("amount", bill.amount);
            jsonObject.put("label", bill.label);
            client.post("money/update_bill", jsonObject, new CommonCallback.JSONCallback() {
                @Override
                public void handler(JSONObject jsonData, String errorMessage) {
                    callback.callback(jsonData, errorMessage);
                }
            });
        } catch (JSONException e) {
            callback.callback(jsonObject, e.getLocalizedMessage());
        }
    }

    public void deleteBill(MoneyBillModel bill, String lastMtime, final BillManagerCallback callback) {
        RijiClient client = RijiCloudConnect.getInstance().getClient();
        JSONObject jsonObject = new JSONObject();
        try {
            if (lastMtime == null) {
                jsonObject.put("last_mtime", "0000-00-00 00:00:00");
            } else {
                jsonObject.put("last_mtime", lastMtime);
            }
            // Only id and last_mtime are sent; the other bill fields play no part in a delete.
            jsonObject.put("id", bill.bill_id);
            client.post("money/delete_bill", jsonObject, new CommonCallback.JSONCallback() {
                @Override
                public void handler(JSONObject jsonData, String errorMessage) {
                    callback.callback(jsonData, errorMessage);
                }
            });
        } catch (JSONException e) {
            callback.callback(jsonObject, e.getLocalizedMessage());
        }
    }

    /**
     * mtime tells the server the newest local change time, with the same all-zero fallback for
     * null; a null categoryVersion leaves category_version out of the body.
     */
    public void syncBill(String mtime, Integer categoryVersion, final BillManagerCallback callback) {
        RijiClient client = RijiCloudConnect.getInstance().getClient();
        JSONObject jsonObject = new JSONObject();
        try {
            if (mtime == null) {
                jsonObject.put("mtime", "0000-00-00 00:00:00");
            } else {
                jsonObject.put("mtime", mtime);
            }
            jsonObject.put("category_version", categoryVersion);
            client.post("money/sync", jsonObject, new CommonCallback.JSONCallback() {
                @Override
                public void handler(JSONObject jsonData, String errorMessage) {
                    callback.callback(jsonData, errorMessage);
                }
            });
        } catch (JSONException e) {
            callback.callback(jsonObject, e.getLocalizedMessage());
        }
    }
}
