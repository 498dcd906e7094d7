/*
 * Stores cloud bills in the local SQLite table ZMONEYBILL and rolls them up into year, month and
 * day totals for display. Reads go through db.query and billFromCursor, which maps one row to a
 * MoneyBillModel; the two queryData methods group rows by walking a cursor sorted newest first.
 * Server JSON is written through insertBillModel and updateBillModel, keyed by ZBILL_ID, while
 * addBill, updateBill and deleteBill only forward to MoneyDataHelper. Rows with ZDELFLAG 1 stay in
 * the table but are skipped by queryData, queryLastMonthMoneyData and yearsList.
 */
package com.dalbevex.tenyear.money.tools;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.manager.DbDataManager;
import com.dalbevex.tenyear.money.model.MoneyBillModel;
import com.dalbevex.tenyear.money.model.MoneyDayModel;
import com.dalbevex.tenyear.money.model.MoneyMonthModel;
import com.dalbevex.tenyear.money.model.MoneyYearModel;
import com.dalbevex.tenyear.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONObject;

public class MoneyBillManager extends DbDataManager {

    private static MoneyBillManager INSTANCE;
    private static String TABLE_NAME = "ZMONEYBILL";
    /**
     * Passed with ENTITY_NAME to getPrimaryKeyForTable when insertBillModel needs a Z_PK for a new
     * row.
     */
    private static final int PK_Z_ENT = 8;
    public static final String ENTITY_NAME = "MoneyBill";


    /**
     * Built on the first call around the application's writable database, then reused.
     */
    public static MoneyBillManager getInstance() {
        if (INSTANCE == null) {
            SQLiteDatabase db = DiaryApplication.getDbHelper().getWritableDatabase();
            INSTANCE = new MoneyBillManager(db);
        }
        return INSTANCE;
    }

    public MoneyBillManager(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Returns the first row with the given server id, including rows marked deleted, or null when
     * none matches; the cursor is closed on both paths.
     */
    public MoneyBillModel getBill(Integer billId) {
        Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "ZBILL_ID=?",
                new String[]{String.valueOf(billId)}, null, null, null, "1");
        if (cursor.moveToFirst()) {
            MoneyBillModel bill = this.billFromCursor(cursor);
            cursor.close();
            return bill;
        }
        cursor.close();
        return null;
    }

    /**
     * Reads columns by name, so the query must select them all, as every caller here does with *.
     * A date column that fails to parse only prints the stack trace and leaves that field null,
     * while the rest of the bill is still filled. ZUSERID is not read, so userid stays null, and
     * any ZDELFLAG above 0 reads as deleted.
     */
    private MoneyBillModel billFromCursor(Cursor cursor) {
        MoneyBillModel bill = new MoneyBillModel();
        bill.bill_id = cursor.getInt(cursor.getColumnIndex("ZBILL_ID"));
        bill.bill_category = cursor.getInt(cursor.getColumnIndex("ZBILL_CATEGORY"));
        bill.year = cursor.getInt(cursor.getColumnIndex("ZYEAR"));
        bill.month = cursor.getInt(cursor.getColumnIndex("ZMONTH"));
        bill.day = cursor.getInt(cursor.getColumnIndex("ZDAY"));
        bill.direction = cursor.getInt(cursor.getColumnIndex("ZDIRECTION"));
        try {
            bill.date = DateUtils.parseDate(cursor.getString(cursor.getColumnIndex("ZDATE")), "yyyy-MM-dd");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            bill.ctime = DateUtils.parseDate(cursor.getString(cursor.getColumnIndex("ZCTIME")), "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            bill.mtime = DateUtils.parseDate(cursor.getString(cursor.getColumnIndex("ZMTIME")), "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        bill.amount = cursor.getFloat(cursor.getColumnIndex("ZAMOUNT"));
        bill.label = cursor.getString(cursor.getColumnIndex("ZLABEL"));
        bill.delflag = cursor.getInt(cursor.getColumnIndex("ZDELFLAG")) > 0 ? true : false;

        return bill;
    }

    /**
     * Builds a year summary by walking bills newest first and opening a new month model whenever
     * the month changes; since rows are sorted by month descending, each month appears once and
     * monthList runs from latest to earliest. Example: expends of 30 and 20 in month 5, then an
     * income of 100 in month 3, give months [5: expend 50, 3: income 100] and year totals of
     * expend 50 and income 100.
     */
    public MoneyYearModel queryData(Integer year) {
        MoneyYearModel yearModel = new MoneyYearModel();
        yearModel.year = year;
        yearModel.income = 0;
        yearModel.expend = 0;
        Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "ZYEAR=? AND ZDELFLAG != 1",
                new String[]{String.valueOf(year)}, null, null, "ZYEAR desc,ZMONTH desc,ZDAY desc,ZMTIME desc");
        List<MoneyMonthModel> monthList = new ArrayList<>();
        MoneyMonthModel monthModel = new MoneyMonthModel();
        monthModel.income = 0;
        monthModel.expend = 0;
        // Month 0 marks a model not yet tied to any bill; the first bill read sets the real month.
        monthModel.month = 0;
        monthModel.year = year;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MoneyBillModel bill = this.billFromCursor(cursor);
            if (monthModel.month == 0) {
                monthModel.month = bill.month;
            }
            if (bill.month != monthModel.month) {
                monthList.add(monthModel);
                monthModel = new MoneyMonthModel();
                monthModel.income = 0;
                monthModel.expend = 0;
                monthModel.month = bill.month;
                monthModel.year = year;
            }
            // Every bill is added to both the month and the year totals, so the months' totals
            // always sum to the year's.
            if (bill.direction == MoneyBillModel.BILL_DIRECTION_EXPEND) {
                monthModel.expend += bill.amount;
            } else {
                monthModel.income += bill.amount;
            }
            if (bill.direction == MoneyBillModel.BILL_DIRECTION_EXPEND) {
                yearModel.expend += bill.amount;
            } else {
                yearModel.income += bill.amount;
            }
            cursor.moveToNext();
        }
        // The last open month is only added here; with no bills, monthList holds one model with
        // month 0 and zero totals.
        monthList.add(monthModel);
        yearModel.monthList = monthList;
        cursor.close();
        return yearModel;
    }

    /**
     * The same walk one level down: the bills of one month are grouped into day models that keep
     * the bills in detail, and the day and month totals are summed in the same pass. An empty
     * month returns an empty dayList with zero totals.
     */
    public MoneyMonthModel queryData(Integer year, Integer month) {
        MoneyMonthModel monthModel = new MoneyMonthModel();
        monthModel.year = year;
        monthModel.month = month;
        monthModel.income = 0;
        monthModel.expend = 0;
        Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "ZYEAR=? AND ZMONTH=? AND ZDELFLAG != 1",
                new String[]{String.valueOf(year), String.valueOf(month)}, null, null, "ZYEAR desc,ZMONTH desc,ZDAY desc,ZMTIME desc");
        monthModel.dayList = new ArrayList<>();
        MoneyDayModel dayModel = new MoneyDayModel();
        dayModel.income = 0;
        dayModel.expend = 0;
        dayModel.month = month;
        dayModel.year = year;
        dayModel.day = 0;
        dayModel.detail = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MoneyBillModel bill = this.billFromCursor(cursor);
            if (dayModel.day == 0) {
                dayModel.day = bill.day;
            }
            if (bill.day != dayModel.day) {
                // The first bill always fills detail before any day change, so each day model
                // added here holds at least one bill.
                if (!dayModel.detail.isEmpty()) {
                    monthModel.dayList.add(dayModel);
                }
                dayModel = new MoneyDayModel();
                dayModel.income = 0;
                dayModel.expend = 0;
                dayModel.month = month;
                dayModel.year = year;
                dayModel.day = bill.day;
                dayModel.detail = new ArrayList<>();
            }
            dayModel.detail.add(bill);
            if (bill.direction == MoneyBillModel.BILL_DIRECTION_EXPEND) {
                dayModel.expend += bill.amount;
                monthModel.expend += bill.amount;
            } else {
                dayModel.income += bill.amount;
                monthModel.income += bill.amount;
            }
            cursor.moveToNext();
        }
        // Flushes the last day, which the loop never adds itself.
        if (dayModel.detail != null && !dayModel.detail.isEmpty()) {
            monthModel.dayList.add(dayModel);
        }
        cursor.close();
        return monthModel;
    }

    /**
     * Picks the year and month of the newest non-deleted bill by year, month and day, falls back
     * to the current year and month when there is none, and builds that month through
     * queryData(year, month).
     */
    public MoneyMonthModel queryLastMonthMoneyData() {

        Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "ZDELFLAG != 1", null, null, null, "ZYEAR desc, ZMONTH desc, ZDAY desc", "1");
        Date now = new Date();
        Integer year = DateUtil.yearWithDate(now);
        Integer month = DateUtil.monthWithDate(now);
        if (cursor.moveToFirst()) {
            MoneyBillModel bill = this.billFromCursor(cursor);
            year = bill.year;
            month = bill.month;
        }
        cursor.close();
        return queryData(year, month);
    }

    /**
     * Returns the ZMTIME text of the most recently changed row, or null for an empty table;
     * deleted rows count too, since there is no ZDELFLAG filter. Sorting the text matches time
     * order as long as every value uses the zero-padded yyyy-MM-dd HH:mm:ss form that
     * billFromCursor parses.
     */
    public String queryLastBillMtime() {
        Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, null, null, null, null, "ZMTIME desc", "1");
        if (cursor.moveToFirst()) {
            String mtime = cursor.getString(cursor.getColumnIndex("ZMTIME"));
            cursor.close();
            return mtime;
        }
        cursor.close();
        return null;
    }

    public List<Integer> yearsList() {
        // Grouping by ZYEAR lists each year that has at least one non-deleted bill once, newest
        // year first.
        Cursor cursor = db.query(TABLE_NAME, new String[]{"ZYEAR as year"}, "ZDELFLAG != 1", null, "ZYEAR", null, "year desc");
        List<Integer> years = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            years.add(cursor.getInt(cursor.getColumnIndex("year")));
            cursor.moveToNext();
        }
        cursor.close();
        return years;
    }

    /**
     * Receives only the message from MoneyDataHelper, unlike MoneyApiHelper's callback, which also
     * carries JSON data.
     */
    public interface BillManagerCallback {
        void callback(String message);
    }

    /**
     * Builds an unsaved bill from the form values, splitting date into year, month and day with
     * DateUtil and storing a null label as empty text. No bill_id, ctime or mtime is set here
     * before the bill goes to MoneyDataHelper.
     */
    public void addBill(float amount, Date date, String label, Integer direction, Integer billCategory, final BillManagerCallback callback) {
        MoneyBillModel bill = new MoneyBillModel();
        bill.date = date;
        bill.label = label == null ? "" : label;
        bill.year = DateUtil.yearWithDate(date);
        bill.month = DateUtil.monthWithDate(date);
        bill.day = DateUtil.dayWithDate(date);
        bill.direction = direction;
        bill.bill_category = billCategory;
        bill.amount = amount;
        MoneyDataHelper.getInstance().addBill(bill, new MoneyDataHelper.MoneyDataCallback() {
            @Override
            public void callback(String message) {
                callback.callback(message);
            }
        });
    }

    /**
     * Forwards to MoneyDataHelper and relays its message unchanged; this method writes nothing to
     * the table itself.
     */
    public void updateBill(MoneyBillModel bill, final BillManagerCallback callback) {
        MoneyDataHelper.getInstance().updateBill(bill, new MoneyDataHelper.MoneyDataCallback() {
            @Override
            public void callback(String message) {
                callback.callback(message);
            }
        });
    }

    public void deleteBill(MoneyBillModel bill, final BillManagerCallback callback) {
        MoneyDataHelper.getInstance().deleteBill(bill, new MoneyDataHelper.MoneyDataCallback() {
            @Override
            public void callback(String message) {
                callback.callback(message);
            }
        });
    }

    /**
     * Inserts one bill from server JSON: missing integer keys become 0 and missing text keys
     * become empty text through optInt and optString, while a missing amount becomes NaN through
     * optDouble. The row gets a fresh Z_PK from getPrimaryKeyForTable, with Z_ENT and Z_OPT set to
     * 0.
     */
    public void insertBillModel(JSONObject billItem) {
        ContentValues values = new ContentValues();
        values.put("Z_PK", getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT));
        values.put("Z_ENT", 0);
        values.put("Z_OPT", 0);
        values.put("ZDELFLAG", billItem.optInt("delflag"));
        values.put("ZBILL_CATEGORY", billItem.optInt("bill_category"));
        values.put("ZBILL_ID", billItem.optInt("id"));
        values.put("ZYEAR", billItem.optInt("year"));
        values.put("ZMONTH", billItem.optInt("month"));
        values.put("ZDAY", billItem.optInt("day"));
        values.put("ZDIRECTION", billItem.optInt("direction"));
        values.put("ZUSERID", billItem.optInt("userid"));
        values.put("ZAMOUNT", billItem.optDouble("amount"));
        values.put("ZLABEL", billItem.optString("label"));
        // ZDATE is rebuilt from the parts without zero padding, so month 3 and day 7 are written
        // as 3 and 7, not 03 and 07.
        values.put("ZDATE", String.format(Locale.getDefault(), "%d-%d-%d", billItem.optInt("year"), billItem.optInt("month"), billItem.optInt("day")));
        values.put("ZMTIME", billItem.optString("mtime"));
        values.put("ZCTIME", billItem.optString("ctime"));
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Overwrites every stored field except Z_PK, Z_ENT, Z_OPT and ZBILL_ID on the row whose
     * ZBILL_ID equals the JSON id; when no row matches, nothing is written and no row is created.
     */
    public void updateBillModel(JSONObject billItem) {
        ContentValues values = new ContentValues();
        values.put("ZDELFLAG", billItem.optInt("delflag"));
        values.put("ZBILL_CATEGORY", billItem.optInt("bill_category"));
        values.put("ZYEAR", billItem.optInt("year"));
        values.put("ZMONTH", billItem.optInt("month"));
        values.put("ZDAY", billItem.optInt("day"));
        values.put("ZDIRECTION", billItem.optInt("direction"));
        values.put("ZUSERID", billItem.optInt("userid"));
        values.put("ZAMOUNT", billItem.optDouble("amount"));
        values.put("ZLABEL", billItem.optString("label"));
        values.put("ZDATE", String.format(Locale.getDefault(), "%d-%d-%d", billItem.optInt("year"), billItem.optInt("month"), billItem.optInt("day")));
        values.put("ZMTIME", billItem.optString("mtime"));
        values.put("ZCTIME", billItem.optString("ctime"));
        db.update(TABLE_NAME, values, "ZBILL_ID=?", new String[]{String.valueOf(billItem.optInt("id"))});
    }


}
