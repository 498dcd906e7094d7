/*
 * Reads and writes memorial days in ZMEMORIAL for the list screen and for sync. Local edits go
 * through memorialValues, which stamps a new version, the current lastmodified in seconds and
 * dirty=1. setMemorialID then links each pushed row to its server id, and updateForData applies
 * server rows with dirty=0 behind a lastmodified guard. Reads skip rows whose ZDELFLAG is 1, and
 * getMemorialList adds a day count that daysFromToday works out from the stored year, month, day
 * and lunar flag.
 */
package com.dalbevex.tenyear.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LunaDateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Memorial days in ZMEMORIAL. Year 0 means every year; a lunar memorial keeps year 0 and its
 * lunar month and day. Rows are soft-deleted through ZDELFLAG. Local changes bump ZVERSION and set
 * dirty=1; rows from the server are stored with dirty=0 and carry the server id in ZMID.
 */
public class MemorialDataManager extends DbDataManager {

	/**
	 * Entity number passed with ENTITY_NAME to getPrimaryKeyForTable when a new row needs its
	 * Z_PK.
	 */
	private static final int PK_Z_ENT = 4;
	public static final String TABLE_NAME = "ZMEMORIAL";
	public static final String ENTITY_NAME = "Memorial";

	public MemorialDataManager(SQLiteDatabase db) {
		super(db);
	}

	public int getMemorialCount() {
		// Counts only rows that are not soft-deleted. A NULL ZDELFLAG also fails ZDELFLAG!=1 in
		// SQL, so such a row is not counted either.
		Cursor c = this.db.query(TABLE_NAME, new String[]{"count(1)"}, "ZDELFLAG!=1", null, null, null, null, null);
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

	/**
	 * Every memorial not deleted, with keys pk, name, year, month, day, luna ("0"/"1") and days.
	 * days is the signed number of days from today: to the next occurrence for yearly and lunar
	 * memorials (0 = today), to the date itself for a one-off memorial (negative once passed).
	 */
	public List<Map<String, String>> getMemorialList() {
		// Sorted by month, then day, so the list reads through the calendar year; a row's year
		// plays no part in the order.
		Cursor c = this.db.query(TABLE_NAME, new String[]{"Z_PK", "ZDAYNAME", "ZYEAR", "ZMONTH", "ZDAY", "ZISLUNA"},
				"ZDELFLAG!=1", null, null, null, "ZMONTH asc, ZDAY asc", null);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			int year = c.getInt(2);
			int month = c.getInt(3);
			int day = c.getInt(4);
			// Any ZISLUNA value other than 1, NULL included, is read as solar.
			int luna = c.getInt(5) == 1 ? 1 : 0;
			Map<String, String> map = new HashMap<String, String>();
			map.put("pk", c.getString(0));
			map.put("name", c.getString(1));
			map.put("year", String.valueOf(year));
			map.put("month", String.valueOf(month));
			map.put("day", String.valueOf(day));
			map.put("luna", String.valueOf(luna));
			map.put("days", String.valueOf(daysFromToday(year, month, day, luna == 1)));
			list.add(map);
		}
		c.close();
		return list;
	}

	/**
	 * Keys pk, name, year, month, day and luna; a NULL column gives a null value. Returns an empty
	 * map, never null, when no row has this key.
	 */
	public Map<String, String> getMemorialForPK(String pk) {
		// Unlike the list, this lookup does not test ZDELFLAG, so a soft-deleted row is still
		// returned. Values are read as strings, e.g. ZISLUNA 1 gives "1".
		Cursor c = this.db.query(TABLE_NAME, new String[]{"Z_PK", "ZDAYNAME", "ZYEAR", "ZMONTH", "ZDAY", "ZISLUNA"},
				"Z_PK=?", new String[]{pk}, null, null, null, "1");
		Map<String, String> map = new HashMap<String, String>();
		if (c.moveToFirst()) {
			map.put("pk", c.getString(0));
			map.put("name", c.getString(1));
			map.put("year", c.getString(2));
			map.put("month", c.getString(3));
			map.put("day", c.getString(4));
			map.put("luna", c.getString(5));
		}
		c.close();
		return map;
	}

	public void addMemorial(String name, int year, int month, int day, boolean isLuna) {
		ContentValues values = memorialValues(name, year, month, day, isLuna);
		// Only inserts set Z_PK, Z_ENT and Z_OPT; updates leave the stored values in place.
		values.put("Z_PK", getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT));
		values.put("Z_ENT", 0);
		values.put("Z_OPT", 0);
		this.db.insert(TABLE_NAME, null, values);
	}

	public void updateMemorialByPK(String pk, String name, int year, int month, int day, boolean isLuna) {
		ContentValues values = memorialValues(name, year, month, day, isLuna);
		// memorialValues sets ZDELFLAG to 0, so saving a soft-deleted memorial also restores it.
		this.db.update(TABLE_NAME, values, "Z_PK=?", new String[]{pk});
	}

	/**
	 * Soft delete: the row stays, marked deleted and dirty so the deletion is pushed.
	 */
	public void deleteMemorialByPK(String pk) {
		ContentValues values = new ContentValues();
		values.put("ZDELFLAG", 1);
		values.put("ZVERSION", generateVersion(ENTITY_NAME));
		values.put("lastmodified", DateUtil.timestampFromDate(new Date()));
		values.put("dirty", 1);
		this.db.update(TABLE_NAME, values, "Z_PK=?", new String[]{pk});
	}

	/**
	 * Marks every memorial without a server id dirty, so the next push sends it.
	 */
	public void updateNoMidMemorialToDirty() {
		ContentValues values = new ContentValues();
		values.put("dirty", 1);
		// Both NULL and 0 mean the row has never been given a server id.
		this.db.update(TABLE_NAME, values, "ZMID is null or ZMID = 0", null);
	}

	/**
	 * Links the server id to the pushed memorial that still has none, matched by the lastmodified
	 * and name that were sent; an empty timestamp or id does nothing.
	 */
	public void setMemorialID(String lastmodified, String dayname, String id) {
		if (TextUtils.isEmpty(lastmodified) || TextUtils.isEmpty(id)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("ZMID", id);
		// Rows that already have a server id are left alone, so a repeated reply does not
		// overwrite it. Two unlinked rows with the same second and name would both take this id.
		this.db.update(TABLE_NAME, values, "lastmodified=? and ZDAYNAME=? and (ZMID is null or ZMID = 0)",
				new String[]{lastmodified, dayname});
	}

	/**
	 * Applies one server memorial. The server id (key "id", or "mid" as this app sends it) matches
	 * the local row; an update applies only when the local lastmodified is NULL or not later. A
	 * memorial not found locally is inserted. Both store dirty=0.
	 */
	public void updateForData(JSONObject data) {
		// optInt returns its fallback when "id" is absent or not a number, so "mid" is tried next,
		// and 0 results when neither holds an id. An id of 0 always takes the insert branch.
		int mid = data.optInt("id", data.optInt("mid"));
		String lastmodified = data.optString("lastmodified");
		ContentValues values = new ContentValues();
		values.put("ZDELFLAG", data.optInt("delflag"));
		values.put("ZVERSION", data.optInt("version"));
		values.put("ZDAYNAME", data.optString("dayname"));
		values.put("ZYEAR", data.optInt("year"));
		values.put("ZMONTH", data.optInt("month"));
		values.put("ZDAY", data.optInt("day"));
		values.put("ZISLUNA", data.optInt("isluna"));
		values.put("lastmodified", lastmodified);
		values.put("dirty", 0);
		// When the local row is newer, the update matches no row and the incoming data is dropped;
		// it is not inserted as a second row.
		if (mid > 0 && isHaveMemorial(mid)) {
			this.db.update(TABLE_NAME, values, "ZMID=? and (lastmodified <= ? or lastmodified is null)",
					new String[]{String.valueOf(mid), lastmodified});
		} else {
			values.put("Z_PK", getPrimaryKeyForTable(ENTITY_NAME, PK_Z_ENT));
			values.put("Z_ENT", 0);
			values.put("Z_OPT", 0);
			values.put("ZMID", mid);
			this.db.insert(TABLE_NAME, null, values);
		}
	}

	private boolean isHaveMemorial(int mid) {
		Cursor c = this.db.query(TABLE_NAME, new String[]{"count(1)"}, "ZMID=?", new String[]{String.valueOf(mid)}, null, null, null, "1");
		boolean result = false;
		if (c.moveToFirst()) {
			result = c.getInt(0) > 0;
		}
		c.close();
		return result;
	}

	private ContentValues memorialValues(String name, int year, int month, int day, boolean isLuna) {
		ContentValues values = new ContentValues();
		values.put("ZDAYNAME", name);
		values.put("ZYEAR", year);
		values.put("ZMONTH", month);
		values.put("ZDAY", day);
		values.put("ZISLUNA", isLuna ? 1 : 0);
		values.put("ZDELFLAG", 0);
		// Each local save gets a fresh version and a lastmodified in whole seconds; setMemorialID
		// later matches on this same lastmodified value.
		values.put("ZVERSION", generateVersion(ENTITY_NAME));
		values.put("lastmodified", DateUtil.timestampFromDate(new Date()));
		values.put("dirty", 1);
		return values;
	}

	/**
	 * A lunar month and day are turned into the solar date of their next occurrence, today or
	 * later. A yearly date already passed this year counts to the same date next year.
	 */
	private int daysFromToday(int year, int month, int day, boolean isLuna) {
		// Today is cut to local midnight and target is cloned from it, so both carry the same time
		// of day and their difference is whole days.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Calendar target = (Calendar) today.clone();
		if (isLuna) {
			// The result is read as year, 1-based month and day. When no conversion comes back,
			// the memorial counts as today.
			int[] ymd = LunaDateUtil.convertYearMonthDay(month, day);
			if (ymd == null) {
				return 0;
			}
			target.set(ymd[0], ymd[1] - 1, ymd[2]);
		} else {
			// Year 0 takes the current year, so a yearly date is first tried in this year.
			target.set(year > 0 ? year : today.get(Calendar.YEAR), month - 1, day);
		}
		// Only yearly and lunar dates roll forward; a one-off date keeps its year and may give a
		// negative count. For example, on March 10 a yearly March 7 moves to next year, 362 days
		// away when no Feb 29 lies between.
		if ((year == 0 || isLuna) && target.before(today)) {
			target.add(Calendar.YEAR, 1);
		}
		// Rounding, not truncation, absorbs a 23- or 25-hour day at a daylight-saving change: 23
		// hours gives 0.96, which counts as 1.
		return (int) Math.round((target.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
	}
}
