/*
 * Connects the month-plan table to the generic sync code. It names the ZMONTHPLAN table and the
 * "MonthPlan" entity, passes each downloaded JSON item to MonthPlanDataManager, and maps a cursor
 * row to the string map used for upload. Its pre-sync hook does nothing.
 */
package com.dalbevex.tenyear.model.cloud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.manager.MonthPlanDataManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MonthPlanCloudContext extends BaseCloudContext implements CloudEntityContext {

	@Override
	public String getTableName() {
		return "ZMONTHPLAN";
	}

	@Override
	public String getEntityName() {
		return "MonthPlan";
	}

	@Override
	public String getSyncKey() {
		return "ZUPDATETIME";
	}

	/**
	 * Month plans need no preparation before a sync pass.
	 */
	@Override
	public void beforeCloudSync() {

	}


	@Override
	public void updateForData(JSONObject item) {
		SQLiteDatabase mDatabase = DiaryApplication.getDbHelper().getWritableDatabase();
		MonthPlanDataManager monthPlanDataManager = new MonthPlanDataManager(mDatabase);
		monthPlanDataManager.updateForData(item);
	}

	@Override
	public Map<String, String> cursorToMap(Cursor cursor) {
		// The three free-text columns go out as text1 to text3, and year and month are sent as
		// text. Add and update times and lastmodified are read as longs. Z_PK and lastmodified
		// must stay in the map, because SetDirtyDataSynced uses that pair to clear the dirty flag
		// on exactly the uploaded version of a row.
		Map<String, String> itemMap = new HashMap<String, String>();
		itemMap.put("addtime", String.valueOf(cursor.getLong(cursor.getColumnIndex("ZADDTIME"))));
		itemMap.put("delflag", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZDELFLAG"))));
		itemMap.put("month", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZMONTH"))));
		itemMap.put("updatetime", String.valueOf(cursor.getLong(cursor.getColumnIndex("ZUPDATETIME"))));
		itemMap.put("version", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZVERSION"))));
		itemMap.put("year", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZYEAR"))));
		itemMap.put("text1", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZTEXT1"))));
		itemMap.put("text2", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZTEXT2"))));
		itemMap.put("text3", StringUtil.toString(cursor.getString(cursor.getColumnIndex("ZTEXT3"))));
		itemMap.put("lastmodified", String.valueOf(cursor.getLong(cursor.getColumnIndex("lastmodified"))));
		// String.valueOf on a null primary key gives the text "null", which matches no row when
		// the dirty flag is cleared.
		itemMap.put("Z_PK", String.valueOf(cursor.getString(cursor.getColumnIndex("Z_PK"))));
		return itemMap;
	}

}
