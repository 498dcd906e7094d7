/*
 * Converts ZDIARY rows to and from the sync format. For uploads a cursor row becomes a string map
 * with the server's key names. For downloads each JSON item goes to a new DiaryDataManager on the
 * app's writable database. Per-sync state and version folders come from BaseCloudContext.
 */
package com.dalbevex.tenyear.model.cloud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sync binding for diaries in ZDIARY; its sync key is ZVERSION.
 */
public class DiaryCloudContext extends BaseCloudContext implements CloudEntityContext {

	@Override
	public String getTableName() {
		return "ZDIARY";
	}

	@Override
	public String getEntityName() {
		return "Diary";
	}

	@Override
	public String getSyncKey() {
		// Same column as getVersionKey, so sync and versioning read a single value.
		return "ZVERSION";
	}

	/**
	 * Diaries need no preparation before a sync.
	 */
	@Override
	public void beforeCloudSync() {

	}

	@Override
	public void updateForData(JSONObject item) {
		// Each call fetches the writable database and builds a new manager, so no setup is needed
		// before the first item. SQLiteOpenHelper hands back its cached database once it is open.
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		DiaryDataManager diaryDataManager = new DiaryDataManager(mDatabase);
		diaryDataManager.updateForData(item);
	}

	/**
	 * Keys are the ones DiaryDataManager.updateForData reads: the column names lower-cased without
	 * the Z prefix, with the server id (diaryid) as "id". lastmodified and Z_PK keep their names
	 * for SetDirtyDataSynced; a NULL Z_PK becomes the text "null".
	 */
	@Override
	public Map<String, String> cursorToMap(Cursor cursor) {
		// The cursor must hold every column read below, including diaryid and lastmodified, which
		// fall outside the Z naming. Every value becomes a string.
		Map<String, String> itemMap = new HashMap<String, String>();
		// diaryid is read as an integer, so the id is always sent as digits.
		itemMap.put("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("diaryid"))));
		itemMap.put("year", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZYEAR"))));
		itemMap.put("month", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZMONTH"))));
		itemMap.put("day", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZDAY"))));
		// ZADDTIME, like lastmodified below, goes through getLong, so the full 64-bit value is
		// sent as decimal text.
		itemMap.put("addtime", String.valueOf(cursor.getLong(cursor.getColumnIndex("ZADDTIME"))));
		itemMap.put("mood", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZMOOD"))));
		itemMap.put("weather", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZWEATHER"))));
		itemMap.put("tags", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZTAGS"))));
		itemMap.put("geocode", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZGEOCODE"))));
		itemMap.put("eventids", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZEVENTIDS"))));
		itemMap.put("attributes", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZATTRIBUTES"))));
		itemMap.put("isfav", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZISFAV"))));
		itemMap.put("maxc", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZMAXC"))));
		itemMap.put("minc", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZMINC"))));
		itemMap.put("delflag", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZDELFLAG"))));
		itemMap.put("beizhu1", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZBEIZHU1"))));
		itemMap.put("beizhu2", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZBEIZHU2"))));
		itemMap.put("beizhu3", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZBEIZHU3"))));
		itemMap.put("beizhu4", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZBEIZHU4"))));
		itemMap.put("beizhu5", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZBEIZHU5"))));
		itemMap.put("version", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZVERSION"))));
		itemMap.put("content", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZCONTENT"))));
		itemMap.put("lastmodified", String.valueOf(cursor.getLong(cursor.getColumnIndex("lastmodified"))));
		itemMap.put("Z_PK", String.valueOf(cursor.getString(cursor.getColumnIndex("Z_PK"))));
		return itemMap;
	}

	/**
	 * The few columns the calendar draws: day (not zero-padded), mood and weather as integer
	 * strings ("0" when NULL), content and tags ("" when NULL).
	 */
	public Map<String, String> cursorToSimpleMap(Cursor cursor) {
		// Reads only ZDAY, ZMOOD, ZWEATHER, ZCONTENT and ZTAGS, so a calendar query can select
		// just those columns.
		Map<String, String> itemMap = new HashMap<String, String>();
		itemMap.put("day", String.valueOf(cursor.getInt(cursor.getColumnIndex("ZDAY"))));
		itemMap.put("mood", String.valueOf(cursor.getInt(cursor.getColumnIndex("ZMOOD"))));
		itemMap.put("weather", String.valueOf(cursor.getInt(cursor.getColumnIndex("ZWEATHER"))));
		itemMap.put("content", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZCONTENT"))));
		itemMap.put("tags", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZTAGS"))));
		return itemMap;
	}

}
