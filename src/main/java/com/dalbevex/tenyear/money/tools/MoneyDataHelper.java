/*
 * Keeps the bill category lists in memory and brings local bills in step with the server. The
 * single shared instance restores the categories saved in Settings when it is built. sync,
 * addBill, updateBill and deleteBill each read the newest local bill mtime and pass it to
 * MoneyApiHelper. On a JSON reply they merge its "bill" array into MoneyBillManager and call the
 * caller's callback with null; with no JSON they pass on the error text. sync also swaps in and
 * saves a new category list whenever the reply carries a higher category_version than the one
 * held.
 */
package com.dalbevex.tenyear.money.tools;

import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.money.item.MoneyCategoryItem;
import com.dalbevex.tenyear.money.model.MoneyBillModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyDataHelper {
    /**
     * Built on the first getInstance call, and later calls return the same object, so saved
     * categories are read from Settings only at that first build.
     */
    private static MoneyDataHelper INSTANCE;
    /**
     * Version of the category lists held now, 0 until set from Settings or a sync reply. It is
     * sent with each sync, and a reply version replaces it only when strictly greater.
     */
    private Integer categoryVersion = 0;
    private MoneyDataHelper() {
        loadLocalCategory();
    }

    public static MoneyDataHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MoneyDataHelper();
        }
        return INSTANCE;
    }

    public void sync(final MoneyDataCallback callback) {
        // Read before the request starts, so bills saved locally while it runs do not change the
        // mtime that is sent.
        String lastMtime = MoneyBillManager.getInstance().queryLastBillMtime();

        MoneyApiHelper.getInstance().syncBill(lastMtime, this.categoryVersion, (jsonObject, error)->{

            if (null != jsonObject) {
                Integer jsonCategoryVersion = jsonObject.optInt("category_version");

                // Example: with version 3 held, a reply of 4 replaces and saves the lists; a reply
                // of 3, or a missing field that optInt reads as 0, keeps the current ones.
                if (jsonCategoryVersion > this.categoryVersion) {
                    JSONArray newCategory = jsonObject.optJSONArray("category");
                    if (null != newCategory) {
                        // Loading comes before saving, and both get the same array and version, so
                        // Settings end up matching what is in memory.
                        loadCategoryFromJSONArray(newCategory, jsonCategoryVersion);
                        saveLocalCategory(newCategory, jsonCategoryVersion);
                    }

                }

                JSONArray jsonArray = jsonObject.optJSONArray("bill");
                if (null != jsonArray) {
                    updateBillList(jsonArray);
                }
                // Success is reported even when the reply carries no bill array.
                callback.callback(null);
            }
            else {
                // A reply with no JSON changes nothing locally; only the error text reaches the
                // caller.
                callback.callback(error);
            }
        });

    }

    /**
     * Splits the array into income and expend lists by each entry's direction. Any direction other
     * than the income value goes to expend. The new lists replace the old ones whole and are never
     * merged with them, and the version is stored even when the array is null.
     */
    private void loadCategoryFromJSONArray(JSONArray jsonCategory, Integer category_version) {
        if (null != jsonCategory) {
            List<MoneyCategoryItem> income = new ArrayList<>();
            List<MoneyCategoryItem> expend = new ArrayList<>();
            for (int i = 0; i < jsonCategory.length(); i++) {
                JSONObject item = jsonCategory.optJSONObject(i);
                Integer direction = item.optInt("direction");
                MoneyCategoryItem categoryItem = categoryItemFromJSON(item);
                if (direction == MoneyBillModel.BILL_DIRECTION_INCOME) {
                    income.add(categoryItem);
                } else {
                    expend.add(categoryItem);
                }
            }
            this.incomeCategoryList = income;
            this.expendCategoryList = expend;
        }
        this.categoryVersion = category_version;
    }

    /**
     * Upserts each returned bill. An id already known to MoneyBillManager is updated and any other
     * id is inserted, with the whole JSON object passed on as is.
     */
    private void updateBillList(JSONArray bill_array) {
        if (null != bill_array) {
            MoneyBillManager manager = MoneyBillManager.getInstance();

            for (int i = 0; i < bill_array.length(); i++) {
                JSONObject item = bill_array.optJSONObject(i);
                MoneyBillModel billModel = manager.getBill(item.optInt("id"));
                if (null == billModel) {
                    MoneyBillManager.getInstance().insertBillModel(item);
                } else {
                    MoneyBillManager.getInstance().updateBillModel(item);
                }
            }
        }

    }

    /**
     * The version is stored as a decimal string, which loadLocalCategory reads back with
     * Integer.parseInt.
     */
    private void saveLocalCategory(JSONArray jsonCategory, Integer category_version) {
        if (null != jsonCategory) {
            Settings.setStringValue("KEY_MONEY_CATEGORY", jsonCategory.toString());
        }
        Settings.setStringValue("KEY_MONEY_CATEGORY_VERSION", String.format(Locale.getDefault(), "%d", category_version));
    }

    /**
     * Restores what saveLocalCategory wrote. With no saved list nothing is loaded and the version
     * stays 0, so the next sync sends version 0.
     */
    private void loadLocalCategory() {
        String categoryStr = Settings.getStringValue("KEY_MONEY_CATEGORY");
        String versionString = Settings.getStringValue("KEY_MONEY_CATEGORY_VERSION");
        Integer category_version = 0;
        if (null != versionString) {
            category_version = Integer.parseInt(versionString);
        }

        if (null != categoryStr) {
            JSONArray categoryJson;
            try {
                categoryJson = new JSONArray( categoryStr );
                loadCategoryFromJSONArray(categoryJson, category_version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps one server category object to an item. Missing fields become 0 or an empty string
     * through optInt and optString, and delflag counts as set for any value above 0.
     */
    private MoneyCategoryItem categoryItemFromJSON(JSONObject item) {
         MoneyCategoryItem moneyCategoryItem = new MoneyCategoryItem();
        moneyCategoryItem.categoryId = item.optInt("id");
        moneyCategoryItem.direction = item.optInt("direction");
        moneyCategoryItem.iconName = item.optString("icon_name");
        moneyCategoryItem.name = item.optString("name");
        moneyCategoryItem.orderNumber = item.optInt("order_number");
        moneyCategoryItem.delflag = item.optInt("delflag") > 0;
        return moneyCategoryItem;
    }

    /**
     * Sends the new bill along with the newest local mtime, then merges the reply's "bill" array
     * and reports null, or passes on the error. It never touches categories.
     */
    public void addBill(MoneyBillModel activeBill, MoneyDataCallback callback) {
        String lastMtime = MoneyBillManager.getInstance().queryLastBillMtime();
        MoneyApiHelper moneyApiHelper = MoneyApiHelper.getInstance();
        moneyApiHelper.addBill(activeBill, lastMtime, new MoneyApiHelper.BillManagerCallback() {

            public void callback(JSONObject jsonObject, String error) {
                if (null != jsonObject) {
                    JSONArray jsonArray = jsonObject.optJSONArray("bill");
                    if (null != jsonArray) {
                        updateBillList(jsonArray);
                    }
                    callback.callback(null);

                }
                else {
                    callback.callback(error);
                }
            }
        });
    }

    /**
     * Same flow as addBill, but it goes through the update endpoint of MoneyApiHelper.
     */
    public void updateBill(MoneyBillModel activeBill, MoneyDataCallback callback) {
        String lastMtime = MoneyBillManager.getInstance().queryLastBillMtime();
        MoneyApiHelper moneyApiHelper = MoneyApiHelper.getInstance();
        moneyApiHelper.updateBill(activeBill, lastMtime, new MoneyApiHelper.BillManagerCallback() {

            public void callback(JSONObject jsonObject, String error) {
                if (null != jsonObject) {
                    JSONArray jsonArray = jsonObject.optJSONArray("bill");
                    if (null != jsonArray) {
                        updateBillList(jsonArray);
                    }
                    callback.callback(null);

                }
                else {
                    callback.callback(error);
                }
            }
        });
    }

    /**
     * Same flow as addBill; the bills returned in the reply are merged by the same upsert as the
     * others.
     */
    public void deleteBill(MoneyBillModel needDeleteBill, MoneyDataCallback callback) {
        String lastMtime = MoneyBillManager.getInstance().queryLastBillMtime();
        MoneyApiHelper moneyApiHelper = MoneyApiHelper.getInstance();
        moneyApiHelper.deleteBill(needDeleteBill, lastMtime, new MoneyApiHelper.BillManagerCallback() {

            public void callback(JSONObject jsonObject, String error) {
                if (null != jsonObject) {
                    JSONArray jsonArray = jsonObject.optJSONArray("bill");
                    if (null != jsonArray) {
                        updateBillList(jsonArray);
                    }
                    callback.callback(null);

                }
                else {
                    callback.callback(error);
                }
            }
        });
    }


    /**
     * Current category lists split by direction. Both are null until categories are first loaded,
     * and because they are package-private, classes in this package can read them directly.
     */
    List<MoneyCategoryItem> incomeCategoryList;
    List<MoneyCategoryItem> expendCategoryList;


    /**
     * Gets null on success, or the error text from MoneyApiHelper when no JSON reply came back.
     */
    public interface MoneyDataCallback {
        void callback(String error);
    }
}
