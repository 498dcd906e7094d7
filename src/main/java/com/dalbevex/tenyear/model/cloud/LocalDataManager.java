/*
 * Static helpers that move rows of the five synced tables between SQLite and JSON for cloud sync.
 * Each is parameterized by a CloudEntityContext, which supplies the table name, the version column
 * and the row-to-map conversion. Per-entity version numbers (the local one and the last-synced
 * one) are stored through CloudDataManager, and ResetLocalVersion recomputes the local one from
 * the table itself. Outgoing rows are picked either by version range (GetArrayData) or by dirty
 * flag (GetDirtyData); SetDirtyDataSynced then clears the flag only on rows unchanged since they
 * were read. CheckAlldays compares the diary days held locally with the server's compact day list
 * to split them into push and pull.
 */
package com.dalbevex.tenyear.model.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.manager.CloudDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDataManager {
	
	/**
	 * Sets the stored local version to the highest value now in the table's version column. The
	 * aggregate query yields one row even for an empty table, where max() is NULL.
	 */
	public static void ResetLocalVersion(CloudEntityContext entityContext) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getReadableDatabase();
		String sql = String.format("select max(%s) as max_version from %s", entityContext.getVersionKey(), entityContext.getTableName());
		Cursor cursor = mDatabase.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			int version = cursor.getInt(0);
			UpdateLocalVersion(entityContext, version);
		}

		cursor.close();
	}

	/**
	 * Version numbers are keyed by entity name (for example "Memo"), not by table name.
	 */
	public static int GetLocalVersion(CloudEntityContext entityContext) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		CloudDataManager cloudDataManager = new CloudDataManager(mDatabase);
		return cloudDataManager.getLocalVersion(entityContext.getEntityName());
	}
	
	/**
	 * Read from the same CloudDataManager store as the local version; UpdateLastUpdateVersion is
	 * its writer.
	 */
	public static int GetLastVersion(CloudEntityContext entityContext) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		CloudDataManager cloudDataManager = new CloudDataManager(mDatabase);
		return cloudDataManager.getLastVersion(entityContext.getEntityName());
	}
	
	public static void UpdateLocalVersion(CloudEntityContext entityContext, int version) {
		// A null context is silently ignored here, while the other version methods dereference the
		// context directly.
		if (entityContext != null) {
			SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
			CloudDataManager cloudDataManager = new CloudDataManager(mDatabase);
			cloudDataManager.updateLocalVersion(entityContext.getEntityName(), version);
		}
	}
	
	public static void UpdateLastUpdateVersion(CloudEntityContext entityContext, int version) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		CloudDataManager cloudDataManager = new CloudDataManager(mDatabase);
		cloudDataManager.updateLastVersion(entityContext.getEntityName(), version);
	}

	/**
	 * Moves the rows changed since the last sync (version above lastUpdateVersion) above the cloud
	 * version, keeping their order, and returns the local version that results. Example: last 10,
	 * cloud 12, local rows 11 and 14 become 13 and 16, and 16 is returned.
	 */
	public static int ShiftData(CloudEntityContext entityContext, int cloudVersion, int lastUpdateVersion) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		// Table and column names are formatted into the SQL, and only the offset and threshold are
		// bound as parameters.
		String sql = String.format("update %s set %s = %s + ? where %s > ?", entityContext.getTableName(), entityContext.getVersionKey(), entityContext.getVersionKey(), entityContext.getVersionKey());
		// The comparison is strict, so a row sitting exactly at lastUpdateVersion (10 in the doc
		// example) is not moved.
		mDatabase.execSQL(sql, new Object[] {cloudVersion - lastUpdateVersion, lastUpdateVersion});
		// The result is computed by adding the same offset to the stored local version rather than
		// rereading the table, so it is right only if that stored value already covered the
		// shifted rows.
		return GetLocalVersion(entityContext) + cloudVersion - lastUpdateVersion;
	}

	/**
	 * Stores every row of a downloaded JSON array through the context, so each row keeps the
	 * version it carries; version is the file the rows came from (0 for the full snapshot). Text
	 * that is not a JSON array is skipped.
	 */
	public static void Insert(String data, CloudEntityContext entityContext, int version) {
		JSONArray array;
		try {
			// A string that does not parse as an array drops the whole batch after logging the
			// stack trace.
			array = new JSONArray(data);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject returns null for elements that are not objects, so such elements are
			// skipped and the rest are still stored.
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				entityContext.updateForData(item);
			}
		}
	}

	/**
	 * Sets dirty = 1 on every row of all five synced tables, so the following GetDirtyData passes
	 * resend everything.
	 */
	public static void ClearLocalSyncStatus () {
		String[] tables = new String[] {"ZDIARY", "ZDIARYTAG", "ZMEMO", "ZMEMORIAL", "ZMONTHPLAN"};
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		for (int i = 0; i < tables.length; i++) {
			String sql = "update " + tables[i] + " set dirty = 1";
			mDatabase.execSQL(sql);
		}
	}
	
	/**
	 * Returns null, not "[]", when no row lies in the range, because GetArrayData returns null for
	 * an empty result.
	 */
	public static String GetData(CloudEntityContext entityContext, int currentMax, int localMax) {
		JSONArray array = GetArrayData(entityContext, currentMax, localMax);
		if (array != null)
			return array.toString();
		return null;
	}
	
	/**
	 * Both bounds are inclusive, with localMax as the lower and currentMax as the upper bound. For
	 * example, currentMax 16 and localMax 13 return the rows with versions 13 through 16 in
	 * ascending order. No match gives null rather than an empty array.
	 */
	public static JSONArray GetArrayData (CloudEntityContext entityContext, int currentMax, int localMax) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		String sql = String.format("select * from %s where %s >= ? and %s <= ? order by %s asc", entityContext.getTableName(), entityContext.getVersionKey(), entityContext.getVersionKey(), entityContext.getVersionKey());
		Cursor cursor = mDatabase.rawQuery(sql, new String[] {String.valueOf(localMax), String.valueOf(currentMax)});
		JSONArray array = new JSONArray();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			Map<String, String> map = entityContext.cursorToMap(cursor);
			JSONObject itemObj = new JSONObject(map);
			array.put(itemObj);
			cursor.moveToNext();
		}
		cursor.close();
		if (array.length() > 0) {
			return array;
		}
		return null;
	}
	
	/**
	 * A NULL dirty flag counts as dirty, so rows never flagged are sent as well. At most pageSize
	 * rows are returned, oldest lastmodified first. Once SetDirtyDataSynced clears their flags,
	 * those rows leave the where clause, so calling again yields the next batch.
	 */
	public static JSONArray GetDirtyData (CloudEntityContext entityContext, int pageSize) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		String sql = String.format(Locale.getDefault(), "select * from %s where dirty = 1 or dirty is null order by lastmodified asc limit 0,%d", entityContext.getTableName(), pageSize);
		Cursor cursor = mDatabase.rawQuery(sql, new String[] {});
		JSONArray array = new JSONArray();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			Map<String, String> map = entityContext.cursorToMap(cursor);
			JSONObject itemObj = new JSONObject(map);
			array.put(itemObj);
			cursor.moveToNext();
		}
		cursor.close();
		if (array.length() > 0) {
			return array;
		}
		return null;
	}

	public static void SetDirtyDataSynced(String entityName, JSONArray array) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();

		// Only these five entity names resolve to a table; any other name leaves tableName null.
		Map<String, String> tableMapping = new HashMap<String, String>();
		tableMapping.put("Diary", "ZDIARY");
		tableMapping.put("DiaryTag", "ZDIARYTAG");
		tableMapping.put("Memo", "ZMEMO");
		tableMapping.put("Memorial", "ZMEMORIAL");
		tableMapping.put("MonthPlan", "ZMONTHPLAN");

		String tableName = tableMapping.get(entityName);

		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				// optString yields an empty string for a missing key, and that matches no Z_PK.
				String pk = item.optString("Z_PK");
				if (pk != null) {
					String lastmodified = item.optString("lastmodified");

					ContentValues values = new ContentValues();
					values.put("dirty", 0);
					// Requiring lastmodified to match as well means a row edited after it was read
					// for upload keeps dirty = 1 and is sent again on the next pass.
					mDatabase.update(tableName, values, "Z_PK = ? and lastmodified = ?", new String[] {pk, lastmodified});
				}
			}
		}
	}

	/**
	 * Returns the newest lastmodified among already synced (dirty = 0) rows; the ||'' makes SQLite
	 * return it as text. Returns "0" when no row has been synced yet.
	 */
	public static String GetLastmodified(CloudEntityContext entityContext) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		String sql = String.format("select lastmodified||'' from %s where dirty = 0 order by lastmodified desc limit 1", entityContext.getTableName(), entityContext.getSyncKey());
		Cursor cursor = mDatabase.rawQuery(sql, new String[] {});
		if (cursor.moveToFirst()) {
			String lastmodified = cursor.getString(0);
			cursor.close();
			return lastmodified;
		}
		cursor.close();
		
		return "0";
	}
	
	/**
	 * 1. 本地比远程多的部分push到远程，
	 * 2. 远程比本地多的部分pull到本地
	 * @param dataString 服务端发回来的alldays数据字符串
	 * @return 以 pull 和 push 为键的日期字符串列表
	 */
	public static Map<String, List<String>> CheckAlldays(String dataString) {
		// Both sets hold yyyyMMdd strings, so plain string equality compares days.
		Set<String> localDaysSet = getLocalAlldays();
		Set<String> remoteDaysSet = convertAlldays(dataString);
		
		// 1. 本地比远程多的部分push到远程
		List<String> push = new ArrayList<String>();
		// Days found on both sides are removed from remoteDaysSet, so afterwards it holds exactly
		// the server-only days. Example: local {20200101, 20200102} and remote {20200102,
		// 20200103} give push [20200101] and pull [20200103]. Both lists follow HashSet order, not
		// date order.
		for (String item : localDaysSet) {
			if (remoteDaysSet.contains(item)) {
				remoteDaysSet.remove(item);
			}
			else {
				push.add(item);
			}
		}
		
		// 2. 远程比本地多的部分pull到本地
		List<String> pull = new ArrayList<String>();
		pull.addAll(remoteDaysSet);
		
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		result.put("pull", pull);
		result.put("push", push);
		
		return result;
	}

	/**
	 * Every diary row becomes a zero-padded yyyyMMdd key, for example year 2020, month 3, day 7
	 * gives "20200307". Several rows on the same day collapse to one entry, so the sort order of
	 * the query does not matter.
	 */
	private static Set<String> getLocalAlldays() {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		Cursor cursor = mDatabase.query("ZDIARY", new String[] { "ZYEAR", "ZMONTH", "ZDAY" }, null, null, null, null, "ZYEAR asc, ZMONTH asc, ZDAY asc", null);
		Set<String> localDays = new HashSet<String>();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			
			localDays.add(String.format(Locale.getDefault(), "%04d%02d%02d", cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
			cursor.moveToNext();
		}
		cursor.close();
		
		return localDays;
	}
	
	/**
	 * 'Y' plus four characters sets the current year, 'M' plus two sets the current month, and any
	 * other pair of characters is a day under them. Trace of "Y2020M030715M0401": the year becomes
	 * 2020 and the month 03, then 07 and 15 give 20200307 and 20200315, then the month becomes 04
	 * and 01 gives 20200401. A trailing odd character is skipped one step at a time.
	 */
	private static Set<String> convertAlldays(String alldays) {
		Set<String> daysSet = new HashSet<String>();
		if (alldays == null || alldays.length() == 0) {
			return daysSet;
		}
		
		String yearString = "";
		String monthString = "";
		
		int i = 0;
		while (i < alldays.length()){
			char ch = alldays.charAt(i);
			// The bound checks that all four year digits are present. Otherwise the 'Y' falls
			// through and is read as the first character of a day pair.
			if ('Y' == ch && i + 4 < alldays.length()) {
				yearString = alldays.substring(i + 1, i + 5);
				i+=5;
				continue;
			}

			if ('M' == ch && i + 2 < alldays.length()) {
				monthString = alldays.substring(i + 1, i + 3);
				i+=3;
				continue;
			}

			// Day pairs that come before any 'Y' or 'M' get empty year and month prefixes.
			if (i + 2 <= alldays.length()) {
				String dayString = alldays.substring(i, i + 2);
				daysSet.add(String.format(Locale.getDefault(), "%s%s%s", yearString, monthString, dayString));
				i += 2;
			}
			else {
				i++;
			}
		}
		
		return daysSet;
	}
	
	/**
	 * Each well-formed yyyyMMdd entry adds at most one row, the first one the query returns for
	 * that day. Days with no diary row add nothing, and entries that are not exactly eight
	 * characters long are skipped.
	 */
	public static JSONArray GetDataWithDays(List<String> days, DiaryCloudContext entityContext) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		JSONArray array = new JSONArray();
		for (String day : days) {
			if (day == null || day.length() != 8) continue;
			
			// The parts are parsed to int so that "03" is queried as "3". A non-digit character
			// makes Integer.parseInt throw NumberFormatException.
			int year = Integer.parseInt(day.substring(0, 4));
			int month = Integer.parseInt(day.substring(4, 6));
			int dayValue = Integer.parseInt(day.substring(6, 8));
			
			Cursor cursor = mDatabase.query(entityContext.getTableName(), new String[] {"*"}, " ZYEAR = ? and ZMONTH = ? and ZDAY = ?", new String[] {String.valueOf(year), String.valueOf(month), String.valueOf(dayValue)}, null, null, null, null);
			if (cursor.moveToFirst()) {
				Map<String, String> map = entityContext.cursorToMap(cursor);
				JSONObject itemObj = new JSONObject(map);
				array.put(itemObj);
			}
			cursor.close();
		}
		
		return array;
	}
}
