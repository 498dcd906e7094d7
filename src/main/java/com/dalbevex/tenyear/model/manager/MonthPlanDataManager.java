/*
 * Keeps one plan per year and month in ZMONTHPLAN. The editor saves through addAndUpdteMonthPlan,
 * which marks the row dirty with a new version and the current lastmodified. Sync applies server
 * rows through updateForData with dirty=0. Both look the month up with isHaveMonthPlan, which
 * counts rows regardless of ZDELFLAG, so a deleted month is updated in place rather than inserted
 * again.
 */
package com.dalbevex.tenyear.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Month plans in ZMONTHPLAN, one row per year and month; the plan text is ZTEXT1. Local changes
 * bump ZVERSION and set dirty=1, rows from the server are stored with dirty=0.
 */
public class MonthPlanDataManager extends DbDataManager {

	/**
	 * Entity number for getPrimaryKeyForTable when a new month plan row is inserted.
	 */
	private static final int PK_Z_ENT = 9;
	public static final String TABLE_NAME = "ZMONTHPLAN";
	public static final String ENTITY_NAME = "MonthPlan";

	public MonthPlanDataManager(SQLiteDatabase db) {
		super(db);
	}

	/**
	 * Keys text1, text2, text3, addtime and updatetime; null when the month has no plan or its
	 * plan is deleted.
	 */
	public Map<String, String> getMonthPlan(int year, int month) {
		Cursor c = this.db.query(TABLE_NAME, new String[]{"ZTEXT1", "ZTEXT2", "ZTEXT3", "ZADDTIME", "ZUPDATETIME"},
				"ZYEAR=? and ZMONTH=? and ZDELFLAG!=1", new String[]{String.valueOf(year), String.valueOf(month)}, null, null, null, "1");
		// Null rather than an empty map, so callers can tell a month with no plan from one whose
		// texts are empty.
		Map<String, String> map = null;
		if (c.moveToFirst()) {
			map = new HashMap<String, String>();
			map.put("text1", c.getString(0));
			map.put("text2", c.getString(1));
			map.put("text3", c.getString(2));
			map.put("addtime", c.getString(3));
			map.put("updatetime", c.getString(4));
		}
		c.close();
		return map;
	}

	/**
	 * The plan texts (text1) of a year's months that have a plan not deleted, by month.
	 */
	public Map<Integer, String> getMonthPlans(int year) {
		Cursor c = this.db.query(TABLE_NAME, new String[]{"ZMONTH", "ZTEXT1"},
				"ZYEAR=? and ZDELFLAG!=1", new String[]{String.valueOf(year)}, null, null, null, null);
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Keys are the stored month numbers; months without a live plan have no key.
			map.put(c.getInt(0), c.getString(1));
		}
		c.close();
		return map;
	}

	/**
	 * Stores text as the month's plan: updates the month's row (keeping its add time, undeleting
	 * it) or inserts one.
	 */
	public void addAndUpdteMonthPlan(int year, int month, String addtime, String updatetime, String text) {
		ContentValues values = new ContentValues();
		values.put("ZTEXT1", text);
		values.put("ZUPDATETIME", updatetime);
		values.put("ZDELFLAG", 0);
		values.put("ZVERSION", generateVersion(ENTITY_NAME));
		values.put("lastmodified", DateUtil.timestampFromDate(new Date()));
		values.put("dirty", 1);
		// The lookup ignores ZDELFLAG, and ZDELFLAG is set to 0 above, so saving over a deleted
		// plan revives that row.
		if (isHaveMonthPlan(String.valueOf(year), String.valueOf(month))) {
			// On update the addtime argument is not used; ZADDTIME, ZYEAR and ZMONTH keep their
			// stored values.
			this.db.update(TABLE_NAME, values, "ZYEAR=? and ZMONTH=?", new String[]{String.valueOf(year), String.valueOf(month)});
		} else {
			values.put("Z_PK", getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT));
			values.put("Z_ENT", 0);
			values.put("Z_OPT", 0);
			values.put("ZYEAR", year);
			values.put("ZMONTH", month);
			values.put("ZADDTIME", addtime);
			this.db.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * Year and month match the local row. An update applies only when the local lastmodified is
	 * NULL or not later than the incoming one; a month not found locally is inserted.
	 */
	public void updateForData(JSONObject data) {
		// Read as strings so they can be bound in the WHERE clauses; the insert branch reads them
		// again as numbers.
		String year = data.optString("year");
		String month = data.optString("month");
		String lastmodified = data.optString("lastmodified");
		ContentValues values = new ContentValues();
		// Missing numbers become 0 and missing texts become empty strings, which is what the opt
		// methods return when a key is absent.
		values.put("ZADDTIME", data.optLong("addtime"));
		values.put("ZDELFLAG", data.optInt("delflag"));
		values.put("ZUPDATETIME", data.optLong("updatetime"));
		values.put("ZVERSION", data.optInt("version"));
		values.put("ZTEXT1", data.optString("text1"));
		values.put("ZTEXT2", data.optString("text2"));
		values.put("ZTEXT3", data.optString("text3"));
		values.put("lastmodified", lastmodified);
		values.put("dirty", 0);
		if (isHaveMonthPlan(year, month)) {
			// A local row modified later than the server copy matches nothing and stays as it is,
			// dirty flag included.
			this.db.update(TABLE_NAME, values, "ZYEAR=? and ZMONTH=? and (lastmodified <= ? or lastmodified is null)", new String[]{year, month, lastmodified});
		} else {
			values.put("Z_PK", getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT));
			values.put("Z_ENT", 0);
			values.put("Z_OPT", 0);
			values.put("ZYEAR", data.optInt("year"));
			values.put("ZMONTH", data.optInt("month"));
			this.db.insert(TABLE_NAME, null, values);
		}
	}

	private boolean isHaveMonthPlan(String year, String month) {
		Cursor c = this.db.query(TABLE_NAME, new String[]{"count(1)"}, "ZYEAR=? and ZMONTH=?", new String[]{year, month}, null, null, null, "1");
		boolean result = false;
		if (c.moveToFirst()) {
			result = c.getInt(0) > 0;
		}
		c.close();
		return result;
	}
}
